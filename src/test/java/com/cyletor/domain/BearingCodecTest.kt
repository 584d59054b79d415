/*
 * Checks BearingCodec's pure functions: wrapping angles, parsing messages, finding a great-circle
 * destination and fixing where bearing lines cross.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BearingCodecTest {
    /**
     * Only the position and degrees vary; the target, name, time and author are fixed.
     */
    private fun line(lat: Double, lon: Double, deg: Double) = BearingCodec.Line("smoke", "Smoke", lat, lon, deg, 0, "You")

    @Test fun normalizeRefusalAndRemoval() {
        // normalize wraps angles into [0, 360): -90 becomes 270 and 360 becomes 0.
        assertEquals(270.0, BearingCodec.normalize(-90.0))
        assertEquals(0.0, BearingCodec.normalize(360.0))
        assertNull(BearingCodec.parse("hello", "Ann"))
        // removedTarget reads the target named after the bearing-off marker.
        assertEquals("smoke", BearingCodec.removedTarget("\u2063bearing-off smoke"))
    }

    @Test fun destinationFollowsTheGreatCircle() {
        // 111 195 m east is one degree at the equator, so from 179.99 the path crosses the
        // antimeridian to -179.01.
        val (lat, lon) = BearingCodec.destination(0.0, 179.99, 90.0, 111_195.0)
        assertEquals(0.0, lat, 1e-6); assertEquals(-179.01, lon, 1e-3)
    }

    @Test fun fixWhereLinesCross() {
        // East from the origin, north from 1 km south and 1 km east: they meet 1 km east.
        val sLat = BearingCodec.destination(45.0, -110.0, 180.0, 1000.0).first
        val eLon = BearingCodec.destination(45.0, -110.0, 90.0, 1000.0).second
        val f = BearingCodec.fix(listOf(line(45.0, -110.0, 90.0), line(sLat, eLon, 0.0)))!!
        assertEquals(45.0, f.lat, 1e-4); assertEquals(eLon, f.lon, 1e-4)
        assertEquals(0.0, f.spreadM, 1e-6); assertFalse(f.weakAngle)
        // At 75° the second line crosses the first 15° from parallel, which counts as a weak
        // angle.
        assertTrue(BearingCodec.fix(listOf(line(45.0, -110.0, 90.0), line(sLat, eLon, 75.0)))!!.weakAngle)
        // Parallel, crossing behind, or alone: no fix.
        assertNull(BearingCodec.fix(listOf(line(45.0, -110.0, 90.0), line(sLat, eLon, 90.0))))
        // Heading south, the second line meets the first only behind its own start.
        assertNull(BearingCodec.fix(listOf(line(45.0, -110.0, 90.0), line(sLat, eLon, 180.0))))
        assertNull(BearingCodec.fix(listOf(line(45.0, -110.0, 90.0))))
    }
}
