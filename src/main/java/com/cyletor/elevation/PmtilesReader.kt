package com.cyletor.elevation

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream

/** A file read by offset and length through one open handle; callers take turns. */
class FileByteSource(file: File) : AutoCloseable {
    private val handle = RandomAccessFile(file, "r")

    fun read(offset: Long, length: Int): ByteArray {
        val bytes = ByteArray(length)
        handle.seek(offset)
        handle.readFully(bytes)
        return bytes
    }

    override fun close() = handle.close()
}

/**
 * A PMTiles v3 archive: a 127-byte header, a root directory, leaf directories and tile data.
 * Directories (gzip or uncompressed) list tile ids along the Hilbert curve with run lengths;
 * an entry with run length 0 points at a leaf directory. Tiles come back as stored.
 * Not for concurrent use.
 */
class PmtilesReader(private val source: FileByteSource) : AutoCloseable {
    class Header(
        val rootOffset: Long, val rootLength: Int, val leafOffset: Long, val dataOffset: Long,
        val compression: Int, val minZoom: Int, val maxZoom: Int,
    )

    private class Entry(val id: Long, val offset: Long, val length: Int, val run: Long)

    val header: Header
    private val root: List<Entry>
    private val leaves = object : LinkedHashMap<Long, List<Entry>>(16, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, List<Entry>>) = size > 64
    }

    init {
        try {
            val bytes = ByteBuffer.wrap(source.read(0, 127)).order(ByteOrder.LITTLE_ENDIAN)
            val magic = String(bytes.array(), 0, 7)
            require(magic == "PMTiles" && bytes.get(7).toInt() == 3) { "Not a PMTiles v3 archive." }
            // Offsets from the v3 spec's header layout; the zooms are unsigned bytes.
            header = Header(bytes.getLong(8), bytes.getLong(16).toInt(), bytes.getLong(40), bytes.getLong(56),
                bytes.get(97).toInt(), bytes.get(100).toInt() and 255, bytes.get(101).toInt() and 255)
            root = directory(header.rootOffset, header.rootLength)
        } catch (e: Exception) {
            source.close()
            throw e
        }
    }

    /** The stored bytes of tile z/x/y, or null when the archive lacks it. */
    fun tile(z: Int, x: Int, y: Int): ByteArray? {
        if (z !in 0..26 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) return null
        val id = tileId(z, x.toLong(), y.toLong())
        var dir = root
        repeat(4) { // the spec allows at most three levels of leaves
            val entry = find(dir, id) ?: return null
            if (entry.run > 0) return source.read(header.dataOffset + entry.offset, entry.length)
            dir = leaves.getOrPut(entry.offset) { directory(header.leafOffset + entry.offset, entry.length) }
        }
        return null
    }

    override fun close() = source.close()

    /** The entry holding [id]: an exact match, the run it falls in, or the leaf that may hold it. */
    private fun find(dir: List<Entry>, id: Long): Entry? {
        // Not found gives -(insertion point) - 1; the entry before the insertion point is the one to check.
        val index = dir.binarySearchBy(id) { it.id }.let { if (it < 0) -it - 2 else it }
        val entry = dir.getOrNull(index) ?: return null
        return if (entry.id == id || entry.run == 0L || id - entry.id < entry.run) entry else null
    }

    private fun directory(offset: Long, length: Int): List<Entry> {
        val raw = source.read(offset, length).let {
            when (header.compression) {
                0, 1 -> it
                2 -> GZIPInputStream(it.inputStream()).readBytes()
                else -> throw IllegalArgumentException("Unsupported directory compression.")
            }
        }
        var position = 0
        fun varint(): Long {
            var value = 0L
            var shift = 0
            while (true) {
                val byte = raw[position++].toInt()
                value = value or ((byte and 127).toLong() shl shift)
                if (byte and 128 == 0) return value
                shift += 7
            }
        }
        // The directory holds all ids, then all run lengths, lengths and offsets, each a column.
        val count = varint().toInt()
        var lastId = 0L
        // Ids are stored as the difference from the one before.
        val ids = LongArray(count) {
            lastId += varint()
            lastId
        }
        val runs = LongArray(count) { varint() }
        val lengths = IntArray(count) { varint().toInt() }
        val offsets = LongArray(count)
        for (i in 0 until count) {
            // 0 means "right after the previous entry"; anything else is offset + 1.
            val stored = varint()
            offsets[i] = if (stored == 0L && i > 0) offsets[i - 1] + lengths[i - 1] else stored - 1
        }
        return List(count) { Entry(ids[it], offsets[it], lengths[it], runs[it]) }
    }

    private companion object {
        /** All tiles of lower zooms, then the position along zoom [z]'s Hilbert curve. */
        fun tileId(z: Int, tileX: Long, tileY: Long): Long {
            val tilesAcross = 1L shl z
            // (4^z - 1) / 3 tiles make up zooms 0 to z - 1.
            var id = (tilesAcross * tilesAcross - 1) / 3
            var x = tileX
            var y = tileY
            var half = tilesAcross / 2
            // The Hilbert curve walked from the largest quadrant down, rotating as the curve does.
            while (half > 0) {
                val right = if (x and half != 0L) 1 else 0
                val lower = if (y and half != 0L) 1 else 0
                id += half * half * ((3 * right) xor lower)
                if (lower == 0) {
                    if (right == 1) {
                        x = tilesAcross - 1 - x
                        y = tilesAcross - 1 - y
                    }
                    val swap = x
                    x = y
                    y = swap
                }
                half /= 2
            }
            return id
        }
    }
}
