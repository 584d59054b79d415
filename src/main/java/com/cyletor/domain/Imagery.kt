package com.cyletor.domain

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** Satellite imagery on the slippy-map (Web Mercator) tile grid. */
object Imagery {
    /** One slippy-map tile; a data class so it can key a map. */
    data class Xyz(val z: Int, val x: Int, val y: Int)

    /** Whole zoom levels a saved square takes, shallowest first, while the total stays within [MAX_TILES]. */
    private val ZOOMS = 8..15
    private const val MAX_TILES = 400

    /** Where imagery tiles come from; `topokin.imagery` points it elsewhere (e.g. a stand-in). */
    fun url(z: Int, x: Int, y: Int): String =
        System.getProperty("topokin.imagery", "https://relay.hikerlink.example/imagery/{z}/{x}/{y}")
            .replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")

    fun xyzAt(lat: Double, lon: Double, zoom: Int): Xyz {
        val tilesAcross = 1 shl zoom
        // Web Mercator ends at about 85.05°, where the map is as tall as it is wide.
        val latRad = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        val x = floor((lon + 180) / 360 * tilesAcross).toInt()
        val y = floor((1 - ln(tan(latRad) + 1 / cos(latRad)) / PI) / 2 * tilesAcross).toInt()
        return Xyz(zoom, x.coerceIn(0, tilesAcross - 1), y.coerceIn(0, tilesAcross - 1))
    }

    /** The tiles covering [square]: every zoom from the first of [ZOOMS] down to the deepest that keeps
     *  the square within [MAX_TILES], so a square costs a few hundred tiles wherever it lies. */
    fun tiles(square: Tile): List<Xyz> {
        val out = ArrayList<Xyz>()
        for (z in ZOOMS) {
            // North is the smaller y; the east/south edges belong to the next square.
            val northWest = xyzAt(square.north, square.west, z)
            val southEast = xyzAt(square.south - 1e-9, square.east - 1e-9, z)
            val level = (northWest.y..southEast.y).flatMap { y -> (northWest.x..southEast.x).map { x -> Xyz(z, x, y) } }
            if (out.size + level.size > MAX_TILES) break
            out += level
        }
        return out
    }
}
