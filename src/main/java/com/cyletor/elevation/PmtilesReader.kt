package com.cyletor.elevation

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream

/** A file read by offset and length through one open handle; callers take turns. */
class FileByteSource(file: File) : AutoCloseable {
    private val f = RandomAccessFile(file, "r")

    fun read(offset: Long, length: Int): ByteArray = ByteArray(length).also { f.seek(offset); f.readFully(it) }

    override fun close() = f.close()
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
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Long, List<Entry>>) = size > 64
    }

    init {
        try {
            val b = ByteBuffer.wrap(source.read(0, 127)).order(ByteOrder.LITTLE_ENDIAN)
            require(String(b.array(), 0, 7) == "PMTiles" && b.get(7).toInt() == 3) { "Not a PMTiles v3 archive." }
            header = Header(b.getLong(8), b.getLong(16).toInt(), b.getLong(40), b.getLong(56),
                b.get(97).toInt(), b.get(100).toInt() and 255, b.get(101).toInt() and 255)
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
            val e = find(dir, id) ?: return null
            if (e.run > 0) return source.read(header.dataOffset + e.offset, e.length)
            dir = leaves.getOrPut(e.offset) { directory(header.leafOffset + e.offset, e.length) }
        }
        return null
    }

    override fun close() = source.close()

    /** The entry holding [id]: an exact match, the run it falls in, or the leaf that may hold it. */
    private fun find(dir: List<Entry>, id: Long): Entry? {
        val i = dir.binarySearchBy(id) { it.id }.let { if (it < 0) -it - 2 else it }
        val e = dir.getOrNull(i) ?: return null
        return if (e.id == id || e.run == 0L || id - e.id < e.run) e else null
    }

    private fun directory(offset: Long, length: Int): List<Entry> {
        val raw = source.read(offset, length).let {
            when (header.compression) {
                0, 1 -> it
                2 -> GZIPInputStream(it.inputStream()).readBytes()
                else -> throw IllegalArgumentException("Unsupported directory compression.")
            }
        }
        var p = 0
        fun varint(): Long {
            var r = 0L
            var shift = 0
            while (true) {
                val c = raw[p++].toInt()
                r = r or ((c and 127).toLong() shl shift)
                if (c and 128 == 0) return r
                shift += 7
            }
        }
        val n = varint().toInt()
        var last = 0L
        val ids = LongArray(n) { last += varint(); last }
        val runs = LongArray(n) { varint() }
        val lengths = IntArray(n) { varint().toInt() }
        val offsets = LongArray(n)
        for (i in 0 until n) {
            // 0 means "right after the previous entry"; anything else is offset + 1.
            val o = varint()
            offsets[i] = if (o == 0L && i > 0) offsets[i - 1] + lengths[i - 1] else o - 1
        }
        return List(n) { Entry(ids[it], offsets[it], lengths[it], runs[it]) }
    }

    private companion object {
        /** All tiles of lower zooms, then the position along zoom [z]'s Hilbert curve. */
        fun tileId(z: Int, x0: Long, y0: Long): Long {
            val n = 1L shl z
            var id = (n * n - 1) / 3
            var x = x0
            var y = y0
            var s = n / 2
            while (s > 0) {
                val rx = if (x and s != 0L) 1 else 0
                val ry = if (y and s != 0L) 1 else 0
                id += s * s * ((3 * rx) xor ry)
                if (ry == 0) {
                    if (rx == 1) { x = n - 1 - x; y = n - 1 - y }
                    val t = x; x = y; y = t
                }
                s /= 2
            }
            return id
        }
    }
}
