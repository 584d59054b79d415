/*
 * Exercises Maps, Terrain, the planner's search and saved imagery against a relay process started
 * by StubRelay, which serves square files for download. Each test polls with waitFor, which checks
 * every 100 ms and fails after 90 s, usually until the progress map is empty. ground() repeats the
 * relay's height formula, so elevations read back from installed files can be checked to within a
 * few metres.
 */
package com.cyletor.desktop

import com.cyletor.StubRelay
import com.cyletor.domain.Imagery
import com.cyletor.domain.Tile
import com.cyletor.elevation.FileByteSource
import com.cyletor.elevation.PmtilesReader
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MapSquaresTest {
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(100) }
    }

    /** The stand-in relay's made-up ground (height() in stubs/relay-maps.js). */
    private fun ground(lat: Double, lon: Double) = 900 + 500 * sin(lat * 7) * cos(lon * 5) +
        200 * sin(lat * 31 + 1) * sin(lon * 23) + 50 * cos(lat * 97 - lon * 83)

    @Test
    fun downloadsSquaresWithProgressAndAnswersTerrainFromThem() = StubRelay().use { relay ->
        val states = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        lateinit var maps: Maps
        // lateinit lets the progress callback refer to maps before construction finishes. The
        // callback collects every state it sees, so "downloading" can be checked after progress
        // has emptied.
        maps = Maps(createTempDirectory("maps").toFile(), { relay.http }) { maps.progress().values.forEach { states += it.state } }
        // The box is west, south, east, north, matching the lat, lon order used by elevation
        // below, and it spans two squares, so request returns 2.
        assertEquals(2, maps.request(6.6, 45.6, 7.4, 45.9))
        waitFor { maps.installed() == listOf("c373_271", "c374_271") && maps.progress().isEmpty() }
        assertTrue("downloading" in states)
        assertTrue("Mont Blanc" in File(maps.root, "c373_271/search.json").readText())
        Terrain(maps).use { terrain ->
            assertEquals(6 to 11, terrain.zooms())
            assertEquals(ground(45.8326, 6.8652), terrain.elevation(45.8326, 6.8652)!!, 3.0)
            assertEquals(ground(45.7, 7.2), terrain.elevation(45.7, 7.2)!!, 3.0)
            // Latitude 45.2 lies outside both installed squares, so no height is returned at all
            // rather than a wrong one.
            assertNull(terrain.elevation(45.2, 6.8))
            val p = terrain.profile(listOf(45.7 to 6.8, 45.7 to 7.2))!!
            assertEquals(0.0, p.getDouble("missing"))
            // The profile runs 0.4 degrees of longitude along latitude 45.7: 0.4 × 111.32 km × cos
            // 45.7° ≈ 31.1 km. Both ends lie in installed squares, so missing is 0.
            assertEquals(31_050.0, p.getDouble("distanceM"), 100.0)
            // Tile 7/66/45 holds part of each square: the stitched copy has both.
            val img = ImageIO.read(terrain.demTile(7, 66, 45)!!.inputStream())
            // Maps a point to its pixel in the 256-pixel tile 7/66/45 by the Web Mercator
            // formulas, with 128 tiles across at zoom 7. For example, lon 6.75 gives
            // (186.75/360·128 − 66)·256 ≈ pixel 102. The function returns that pixel's alpha byte.
            fun alpha(lat: Double, lon: Double): Int {
                val r = Math.toRadians(lat)
                val y = (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * 128 - 45
                return img.getRGB((((lon + 180) / 360 * 128 - 66) * 256).toInt(), (y * 256).toInt()) ushr 24
            }
            // Points at longitudes 6.75 and 7.25 are opaque, so heights came from each side of the
            // stitched tile. A point further south at 45.3 has no data and stays transparent.
            assertTrue(alpha(45.75, 6.75) == 255 && alpha(45.75, 7.25) == 255 && alpha(45.3, 7.0) == 0)
            // The first square over tile 11/1062/730 holds a broken copy and a later one a whole copy: that one is served.
            File(maps.root, "c373_271").copyRecursively(File(maps.root, "c373_271b"))
            val copy = File(maps.root, "c373_271b/elevation.pmtiles")
            // The expected bytes are read from the untouched copy through PmtilesReader.
            val whole = PmtilesReader(FileByteSource(copy)).use { it.tile(11, 1062, 730)!! }
            val dem = File(maps.root, "c373_271/elevation.pmtiles")
            val bytes = dem.readBytes()
            // Finds where that tile's bytes begin inside the original archive by a plain byte
            // search.
            val at = bytes.indices.first { i -> whole.indices.all { bytes.getOrNull(i + it) == whole[it] } }
            // The PNG's header chunk zeroed.
            dem.writeBytes(bytes.also { it.fill(0, at + 8, at + 33) })
            // demTile must skip the broken tile in c373_271 and return the whole one from
            // c373_271b byte for byte.
            assertArrayEquals(whole, terrain.demTile(11, 1062, 730))
        }
    }

    @Test
    fun composesUpdatesDeletesAndClearsSquares() = StubRelay().use { relay ->
        val maps = Maps(createTempDirectory("maps").toFile(), { relay.http }) {}
        maps.getSquares(listOf("c373_271", "c374_271"))
        waitFor { maps.installed().size == 2 && maps.progress().isEmpty() }
        // A box inside one square gives a style with one basemap source, pointing at that square's
        // public.pmtiles under the given origin.
        val style = org.json.JSONObject(maps.style(ORIGIN, listOf(6.6, 45.6, 6.9, 45.9))!!)
        assertEquals(listOf("basemap~0"), style.getJSONObject("sources").keySet().toList())
        assertTrue("$ORIGIN/files/c373_271/public.pmtiles" in style.toString())
        // The overview style also uses only basemap sources.
        val overview = org.json.JSONObject(maps.style(ORIGIN, overview = true)!!)
        assertTrue(overview.getJSONObject("sources").keySet().all { it.startsWith("basemap~") })
        // A path that climbs out of the maps root is refused with null.
        assertNull(maps.file("../c373_271/public.pmtiles"))
        // A square without the current layer file is outdated until updated.
        maps.file("c373_271/public.pmtiles")!!.delete()
        assertTrue(maps.squares().first().outdated)
        maps.update("c373_271")
        waitFor { maps.progress().isEmpty() && !maps.squares().first().outdated }
        maps.delete("c374_271")
        assertEquals(listOf("c373_271"), maps.installed())
        // A relay that can't be reached fails the square until the failure is cleared.
        val offline = Maps(createTempDirectory("maps").toFile(), { "http://127.0.0.1:9" }) {}
        offline.getSquares(listOf("c373_271"))
        waitFor { offline.progress()["c373_271"]?.state == "failed" }
        offline.clearFailed()
        assertTrue(offline.progress().isEmpty())
    }

    @Test
    fun searchFindsPlacesThroughTheRelayAndInAnInstalledSquareWithoutIt() {
        val planner = PlannerGroupTest.App().p
        fun names() = planner.search("blanc", 45.92, 6.87).let { hits ->
            (0 until hits.length()).map { hits.getJSONObject(it).getString("name") }
        }
        // The relay address reaches the planner through the topokin.relay property. The first
        // search runs while the relay is up. After use closes the relay, the final searches can
        // only be answered from the installed square.
        StubRelay().use { relay ->
            System.setProperty("topokin.relay", relay.ws)
            // Nothing is installed yet: the relay's search files answer.
            assertEquals(listOf("Lac Blanc", "Mont Blanc"), names())
            planner.maps.getSquares(listOf("c373_271"))
            waitFor { planner.maps.installed() == listOf("c373_271") && planner.maps.progress().isEmpty() }
        }
        // The relay is gone: the hits come from the square's own search.json.
        assertEquals(listOf("Lac Blanc", "Mont Blanc"), names())
        // Index 1 is Mont Blanc. Its latitude, about 45.83, is read from the square's own
        // search.json.
        assertEquals(45.83, planner.search("blanc", 45.92, 6.87).getJSONObject(1).getDouble("lat"), 0.01)
    }

    @Test
    fun savesServesAndRemovesASquaresImagery() = StubRelay().use { relay ->
        val id = "c376_303"
        val app = PlannerGroupTest.App()
        val sat = app.p.satellite
        // What the page is shown.
        fun progress() = app.snap().getJSONObject("satellite").getJSONObject("progress")
        fun saved() = app.snap().getJSONObject("satellite").getJSONArray("saved").toList()
        // Imagery.tiles lists every tile the square needs, and its size is the total that progress
        // is expected to report.
        val tiles = Imagery.tiles(Tile.parse(id)!!)
        try {
            // A source without the tiles fails the square, and it stays failed until cleared.
            System.setProperty("topokin.imagery", "${relay.http}/none/{z}/{x}/{y}")
            // Only one save starts: the repeated id counts once, and "c0_0" and "nonsense" start
            // nothing.
            assertEquals(1, sat.save(listOf(id, id, "c0_0", "nonsense")))
            // Waits until the square's progress entry carries a non-null error, which marks it as
            // failed.
            waitFor { progress().optJSONObject(id)?.isNull("error") == false }
            assertEquals(tiles.size, progress().getJSONObject(id).getInt("total"))
            // A failed square is not started again until clearFailed runs.
            assertEquals(0, sat.save(listOf(id)))
            sat.clearFailed()
            assertTrue(progress().isEmpty)

            System.setProperty("topokin.imagery", "${relay.http}/imagery/{z}/{x}/{y}")
            assertEquals(1, sat.save(listOf(id)))
            waitFor { saved() == listOf(id) }
            assertTrue(progress().isEmpty)
            assertTrue(app.snap().getJSONObject("satellite").getLong("size") > 0)
            val t = tiles.last()
            assertEquals(0xFF.toByte(), sat.tile(t.z, t.x, t.y)!![0]) // a JPEG starts FF D8
            // A tile fifty columns east lies outside the saved square, so nothing is served for
            // it.
            assertNull(sat.tile(t.z, t.x + 50, t.y))
            sat.remove(id)
            assertEquals(emptyList<Any>(), saved())
            assertNull(sat.tile(t.z, t.x, t.y))
        } finally {
            // The property is cleared even when an assertion fails, so it does not carry over to
            // other tests in the same JVM.
            System.clearProperty("topokin.imagery")
        }
    }
}
