package com.cyletor.desktop

import com.cyletor.elevation.Coverage
import com.cyletor.elevation.DemStitch
import com.cyletor.elevation.ElevationService
import com.cyletor.elevation.FileByteSource
import com.cyletor.elevation.LatLon
import com.cyletor.elevation.MosaicElevationService
import com.cyletor.elevation.PmtilesElevationService
import com.cyletor.elevation.PmtilesReader

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

import javax.imageio.ImageIO

import kotlin.math.atan
import kotlin.math.sinh

import org.json.JSONArray
import org.json.JSONObject

/**
 * The installed regions' elevation.pmtiles: a shared elevation service (profiles,
 * gain) plus a stitched elevation tile endpoint. Maps is the source of what to sample.
 */
class Terrain(private val maps: Maps) : AutoCloseable {
    private class Dem(val box: Coverage, val file: File, val reader: PmtilesReader)

    private var key: List<String>? = null
    private var dems: List<Dem> = emptyList()
    private var service: ElevationService? = null

    // LRU cache of served (PNG) tiles, bounded to 96 entries and cleared by close()
    // whenever the installed set changes.
    private val tileCache = object : java.util.LinkedHashMap<String, ByteArray>(64, .75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, ByteArray>) = size > 96
    }

    @Synchronized
    private fun current(): Pair<List<Dem>, ElevationService?> {
        val want = maps.installed()
        // Any change in the installed id list, including its order, closes and reopens every DEM
        // and empties the tile cache.
        if (want != key) {
            // close() takes this same monitor again, which is allowed because Kotlin's
            // @Synchronized locks are reentrant.
            close()
            key = want
            dems = want.mapNotNull { id ->
                val f = File(maps.root, "$id/elevation.pmtiles")
                if (!f.isFile) return@mapNotNull null
                val b = maps.bbox(id) ?: return@mapNotNull null
                runCatching {
                    // Files that can't be opened are skipped.
                    Dem(
                        Coverage(b[1], b[0], b[3], b[2]),
                        f, PmtilesReader(FileByteSource(f)))
                }.getOrNull()
            }
            service = if (dems.isEmpty()) null else
                MosaicElevationService(dems.map { d ->
                    d.box to {
                        // Each coverage gets its own reader rather than sharing d.reader, which
                        // demTile and zooms use under d.reader's monitor.
                        PmtilesElevationService(PmtilesReader(FileByteSource(d.file)),
                            ImageIoRasterDecoder)
                    }
                })
        }
        return dems to service
    }

    /** (min, max) native zooms across the installed DEMs, or null when none. */
    fun zooms(): Pair<Int, Int>? {
        // Only the DEM list is needed here, not the service.
        val (d) = current()
        if (d.isEmpty()) return null
        // The range spans all DEMs, so some zooms inside it may be missing from individual files.
        return d.minOf { it.reader.header.minZoom } to d.maxOf { it.reader.header.maxZoom }
    }

    fun elevation(lat: Double, lon: Double): Double? = current().second?.elevation(lat, lon)

    fun profile(points: List<Pair<Double, Double>>): JSONObject? {
        val svc = current().second ?: return null
        val p = svc.profile(points.map { LatLon(it.first, it.second) }) ?: return null
        return JSONObject()
            .put("distanceM", p.distanceM)
            .put("ascentM", p.ascentM)
            .put("descentM", p.descentM)
            .put("minM", p.minM)
            .put("maxM", p.maxM)
            .put("missing", p.missingFraction)
            // [distance, elevation|null, lat, lon]
            .put("points", JSONArray().apply {
                p.points.forEach {
                    put(JSONArray().put(it.distanceM)
                        .put(it.elevationM ?: JSONObject.NULL).put(it.lat).put(it.lon))
                }
            })
    }

    /**
     * One elevation tile at `(z, x, y)` from the installed DEMs. The copy from the DEM
     * covering the tile centre is served as-is when complete; otherwise all decodable
     * copies of the same size are merged with [DemStitch] and returned as a PNG.
     *
     * Returns null when no DEM has the tile or the copies can't be decoded or merged.
     */
    fun demTile(z: Int, x: Int, y: Int): ByteArray? {
        val memKey = "$z/$x/$y"
        synchronized(tileCache) { tileCache[memKey] }?.let { return it }
        // The tile's centre lat/lon, to put the DEM that covers it first.
        val lat = Math.toDegrees(atan(sinh(Math.PI *
            (1 - 2 * (y + .5) / (1 shl z)))))
        // Tile centre in Web Mercator. At z=1, x=1, y=0 this gives lon 1.5/2·360−180 = 90 and lat
        // atan(sinh(π/2)) ≈ 66.5.
        val lon = (x + .5) / (1 shl z) * 360 - 180
        // Each reader is read under its own monitor.
        val serve = current().first
            .sortedBy { if (it.box.contains(lat, lon)) 0 else 1 }
            .mapNotNull { d -> synchronized(d.reader) { d.reader.tile(z, x, y) } }
        if (serve.isEmpty()) return null
        // Each decodable copy keeps its stored bytes beside its pixels.
        val decoded = serve.mapNotNull { bytes -> decodeArgb(bytes)?.let { bytes to it } }
        val (baseBytes, base) = decoded.firstOrNull() ?: return null
        // A complete tile keeps its stored bytes, so only merged tiles are re-encoded.
        val png = if (DemStitch.complete(base.second)) baseBytes else {
            // Incomplete tile: merge the copies that have the same size as the first
            // decoded one; copies of another size are left out.
            val n = base.first
            val merged = DemStitch.merge(
                decoded.map { it.second }.filter { it.first == n }.map { it.second }, n) ?: return null
            val img = BufferedImage(n, n,
                BufferedImage.TYPE_INT_ARGB)
            img.setRGB(0, 0, n, n, merged, 0, n)
            ByteArrayOutputStream().use { o ->
                ImageIO.write(img, "png", o)
                o.toByteArray()
            }
        }
        // Two concurrent misses can both build the same tile, and the later write wins.
        synchronized(tileCache) { tileCache[memKey] = png }
        return png
    }

    /** (width, argb) of a square raster, or null if it can't be read or isn't square. */
    private fun decodeArgb(tile: ByteArray): Pair<Int, IntArray>? {
        // A broken PNG throws rather than giving null; it counts as unreadable too.
        val img = runCatching { ImageIO.read(ByteArrayInputStream(tile)) }.getOrNull()
            ?: return null
        // Non-square rasters are dropped because the merge and setRGB below assume an n×n grid.
        if (img.width != img.height) return null
        return img.width to img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
    }

    @Synchronized
    override fun close() {
        // Failures are ignored so one bad close doesn't stop the rest from closing.
        runCatching { service?.close() }
        dems.forEach { d -> runCatching { d.reader.close() } }
        // A null key makes the next current() call reopen everything.
        dems = emptyList(); service = null; key = null
        synchronized(tileCache) { tileCache.clear() }
    }
}
