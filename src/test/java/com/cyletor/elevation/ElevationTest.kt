/*
 * Checks the elevation pieces. The PMTiles service decodes Terrarium pixels and samples bilinearly
 * from the deepest zoom that covers a place, skipping transparent pixels. The mosaic opens
 * covering parts lazily and in order, and closes only those it opened. Profile adds up distance,
 * climb and missing samples along a line. Stitching fills each pixel from the first copy that has
 * data.
 */
package com.cyletor.elevation

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ElevationTest {
    /** Terrarium: metres + 32768 = R·256 + G + B/256. */
    private fun px(m: Double): Int {
        val v = m + 32768
        // Example: 100.5 m gives v = 32868.5, so R = 128, G = 100, B = 128, with alpha 255; a
        // pixel of 0 is fully transparent.
        return (255 shl 24) or (v.toInt() / 256 shl 16) or (v.toInt() % 256 shl 8) or ((v % 1) * 256).toInt()
    }

    /** z0: 2×2 pixels (centres at lon ±90, lat ±66.5) from [z0]; z1: tile 1/0/0 only, one pixel of 1000 m. */
    private fun service(z0: IntArray): PmtilesElevationService {
        val rasters = listOf(Raster(2, 2, z0), Raster(1, 1, intArrayOf(px(1000.0))))
        // Tile id 0 is 0/0/0 and id 1 is 1/0/0, each one byte long; that byte (0 or 1) is the
        // index the loader below uses to pick a raster.
        val reader = archive(false, listOf(longArrayOf(0, 0, 1, 1), longArrayOf(1, 1, 1, 1)), emptyList(), byteArrayOf(0, 1), 1)
        return PmtilesElevationService(reader) { rasters[it[0].toInt()] }
    }

    @Test
    fun samplesBilinearlyAtTheDeepestZoomThatHasThePlace() {
        val full = service(intArrayOf(px(100.5), px(200.0), px(300.0), px(400.0)))
        // lon -45, lat 0 lies a quarter across and halfway down between the four pixel centres.
        assertEquals(225.1875, full.elevation(0.0, -45.0)!!, 1e-6)
        // Lat 40, lon -100 falls in the north-west tile 1/0/0, so its 1000 m beats zoom 0.
        assertEquals(1000.0, full.elevation(40.0, -100.0)!!, 1e-6)
        // A transparent pixel drops out and the others are reweighted; all transparent is no data.
        assertEquals(200.0, service(intArrayOf(px(100.0), px(200.0), px(300.0), 0)).elevation(0.0, -45.0)!!, 1e-6)
        assertNull(service(IntArray(4)).elevation(0.0, 45.0))
        // Lat 89 lies beyond the Web Mercator limit near 85.05°, so no tile covers it.
        assertNull(full.elevation(89.0, 0.0))
        full.close()
    }

    @Test
    fun mosaicAsksCoveringPartsInOrderAndOpensThemOnFirstUse() {
        val opened = mutableListOf<Int>()
        var closed = 0
        // Each part pairs its box with an opener that records its index when called.
        fun part(i: Int, box: Coverage, f: (Double, Double) -> Double?) = box to {
            opened += i
            object : ElevationService {
                override fun elevation(lat: Double, lon: Double) = f(lat, lon)
                override fun close() { closed++ }
            }
        }
        val m = MosaicElevationService(listOf(
            part(0, Coverage(0.0, 0.0, 1.0, 1.0)) { _, lon -> if (lon < 1) 10.0 else null },
            part(1, Coverage(0.0, 1.0, 1.0, 2.0)) { _, _ -> 20.0 },
            part(2, Coverage(5.0, 5.0, 6.0, 6.0)) { _, _ -> 30.0 },
        ))
        assertEquals(10.0, m.elevation(0.5, 0.5))
        assertEquals(20.0, m.elevation(0.5, 1.0)) // on the shared edge the first has no data
        assertNull(m.elevation(3.0, 3.0))
        // Part 2's box was never queried, so it was never opened.
        assertEquals(listOf(0, 1), opened)
        m.close()
        // Only the two opened parts are closed.
        assertEquals(2, closed)
    }

    @Test
    fun profileAddsUpClimbsAndMissingSamples() {
        val svc = object : ElevationService {
            // Height is latitude × 1000, with no data east of lon 0.005.
            override fun elevation(lat: Double, lon: Double) = if (lon > 0.005) null else lat * 1000
            override fun close() {}
        }
        val p = svc.profile(listOf(LatLon(0.0, 0.0), LatLon(0.01, 0.0), LatLon(0.01, 0.01)))!!
        // Each leg is 0.01° along a meridian or the equator, about 1112 m, so about 2224 m in all.
        assertEquals(2224.0, p.distanceM, 2.0)
        assertEquals(10.0, p.ascentM, 1e-9)
        assertEquals(0.0, p.descentM, 1e-9)
        assertEquals(10.0, p.maxM, 1e-9)
        // Only the second half of the second leg lies east of 0.005, a quarter of the length.
        assertEquals(0.25, p.missingFraction, 0.01)
        assertEquals(p.distanceM, p.points.last().distanceM)
        // A line where every sample has no data gives no profile.
        assertNull(svc.profile(listOf(LatLon(0.0, 1.0), LatLon(1.0, 1.0))))
    }

    @Test
    fun stitchTakesEachPixelFromTheFirstCopyWithData() {
        val a = intArrayOf(px(1.0), 0, px(3.0), 0)
        val b = intArrayOf(px(9.0), px(2.0), 0, 0)
        assertFalse(DemStitch.complete(a))
        // Pixel 0 keeps a's 1.0 over b's 9.0; pixel 3 is empty in both and stays 0.
        assertArrayEquals(intArrayOf(px(1.0), px(2.0), px(3.0), 0), DemStitch.merge(listOf(a, b), 2))
        assertTrue(DemStitch.complete(DemStitch.merge(listOf(a, b, IntArray(4) { px(5.0) }), 2)!!))
        // A copy with 9 values cannot merge into a 2×2 square.
        assertNull(DemStitch.merge(listOf(a, IntArray(9)), 2))
    }
}
