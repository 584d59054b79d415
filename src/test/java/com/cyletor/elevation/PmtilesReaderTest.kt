/*
 * Builds small PMTiles archives in temp files and checks that the reader finds tiles by z/x/y.
 * Lookups go through runs of repeated ids, through a root entry into a leaf directory, and with or
 * without gzip directories. Absent ids and out-of-range coordinates give null.
 */
package com.cyletor.elevation

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPOutputStream
import kotlin.io.path.createTempFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** Entries are (tile id, offset, length, run length); run 0 points at a leaf directory. */
internal fun archive(gzip: Boolean, root: List<LongArray>, leaf: List<LongArray>, data: ByteArray, maxZoom: Int): PmtilesReader {
    // Unsigned LEB128: 7 bits per byte, low bits first, high bit set while more follow; 300
    // becomes 0xAC 0x02.
    fun varints(v: List<Long>) = ByteArrayOutputStream().apply {
        for (x in v) { var n = x; while (n > 127) { write((n and 127 or 128).toInt()); n = n shr 7 }; write(n.toInt()) }
    }.toByteArray()
    fun dir(e: List<LongArray>): ByteArray {
        // Directory layout: count, id deltas, run lengths, lengths, then offsets, where 0 means
        // right after the previous entry and anything else is offset + 1.
        val raw = varints(listOf(e.size.toLong()) + e.indices.map { e[it][0] - (e.getOrNull(it - 1)?.get(0) ?: 0) } +
            e.map { it[3] } + e.map { it[2] } +
            e.indices.map { i -> if (i > 0 && e[i][1] == e[i - 1][1] + e[i - 1][2]) 0 else e[i][1] + 1 })
        return if (!gzip) raw else ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(raw) } }.toByteArray()
    }
    val l = dir(leaf)
    // A run of 0 marks a leaf pointer, whose placeholder length is replaced by the real leaf
    // directory size.
    val r = dir(root.map { if (it[3] == 0L) longArrayOf(it[0], it[1], l.size.toLong(), 0) else it })
    val h = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN).put("PMTiles".toByteArray()).put(3)
    // Root directory offset and length, metadata offset and length (none), leaf directories offset
    // and length, then tile data offset and length, each an 8-byte little-endian value after the
    // magic and version 3.
    listOf(127L, r.size.toLong(), 0, 0, 127L + r.size, l.size.toLong(), 127L + r.size + l.size, data.size.toLong())
        .forEach { h.putLong(it) }
    // Byte 97 is the directory compression (2 gzip, 1 none), byte 100 the minimum zoom and byte
    // 101 the maximum.
    h.put(97, if (gzip) 2 else 1).put(100, 0).put(101, maxZoom.toByte())
    val f = createTempFile("t", ".pmtiles").toFile().apply { deleteOnExit(); writeBytes(h.array() + r + l + data) }
    return PmtilesReader(FileByteSource(f))
}

class PmtilesReaderTest {
    @ParameterizedTest
    @ValueSource(booleans = [true, false])
    fun findsTilesThroughRunsAndLeaves(gzip: Boolean) {
        // Ids: 0 = 0/0/0, 1..2 = 1/0/0 and 1/0/1, 3 = 1/1/1, 5 = 2/0/0, 6 = 2/1/0, 20 = 2/3/0.
        val reader = archive(gzip,
            listOf(longArrayOf(0, 0, 1, 1), longArrayOf(1, 1, 2, 2), longArrayOf(5, 0, 0, 0)),
            listOf(longArrayOf(6, 3, 3, 1), longArrayOf(20, 6, 4, 1)),
            "abbcccdddd".toByteArray(), 2)
        fun t(z: Int, x: Int, y: Int) = reader.tile(z, x, y)?.let(::String)
        assertEquals("a", t(0, 0, 0))
        // Run 2 gives id 2 the same bytes as id 1.
        assertEquals("bb", t(1, 0, 1))
        // Id 3 has no entry and falls after the run of ids 1..2.
        assertNull(t(1, 1, 1))
        // Root id 5 is a leaf pointer; id 6 is found in the leaf at data offset 3.
        assertEquals("ccc", t(2, 1, 0))
        assertEquals("dddd", t(2, 3, 0))
        // Id 5 is only the leaf pointer, and the leaf has no entry for it.
        assertNull(t(2, 0, 0))
        assertNull(t(12, 3423, 1763))
        // At zoom 1, x can only be 0 or 1.
        assertNull(t(1, 2, 0))
        reader.close()
    }
}
