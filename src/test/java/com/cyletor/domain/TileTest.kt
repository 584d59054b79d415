/*
 * Checks square ids, which are rejected off the grid or with extra path text and marked
 * unbuildable outside the Mercator band. Map bounds turn into the squares they touch, or none past
 * a limit. Imagery tiles covering one square include both corners at every zoom used.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TileTest {
    @Test
    fun idsStayOnTheGridAndInTheMercatorBand() {
        assertNull(Tile.parse("c720_0"))
        // Trailing path text after a valid id is rejected, not trimmed.
        assertNull(Tile.parse("c1_2/.."))
        assertTrue(Tile.parse("c0_10")!!.buildable)
        assertFalse(Tile.parse("c0_9")!!.buildable) // 85.5°S to 85°S
    }

    @Test
    fun boundsTakeTouchedSquaresUnlessTooMany() {
        // 6.5..7.0 is one column exactly: the square east of 7.0 only shares an edge.
        assertEquals(listOf("c373_271", "c373_272"), Tile.inBounds(6.5, 45.9, 7.0, 46.1, 12).map { it.id })
        assertEquals(listOf("c373_271"), Tile.inBounds(6.7, 45.7, 6.7, 45.7, 1).map { it.id })
        // The box touches 8 squares, so a limit of 7 gives no squares at all rather than the first
        // 7.
        assertEquals(emptyList<Tile>(), Tile.inBounds(0.0, 0.0, 2.0, 1.0, 7))
        assertEquals(8, Tile.inBounds(0.0, 0.0, 2.0, 1.0, 8).size)
    }

    @Test
    fun imageryCoversASquareWithAFewHundredTiles() {
        assertEquals(Imagery.Xyz(1, 1, 1), Imagery.xyzAt(0.0, 0.0, 1))
        assertEquals(Imagery.Xyz(2, 0, 3), Imagery.xyzAt(-89.0, -180.0, 2))
        val square = Tile.parse("c373_271")!!
        val tiles = Imagery.tiles(square)
        // The whole set over all zooms stays between 100 and 400 tiles.
        assertTrue(tiles.size in 100..400)
        // Each zoom taken is whole: the corners of the square are in it.
        for (z in tiles.map { it.z }.distinct()) {
            assertTrue(Imagery.xyzAt(45.51, 6.51, z) in tiles && Imagery.xyzAt(45.99, 6.99, z) in tiles)
        }
    }
}
