package com.cyletor.elevation

import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** The lat/lon box one elevation source covers, edges included. */
data class Coverage(val minLat: Double, val minLon: Double, val maxLat: Double, val maxLon: Double) {
    fun contains(lat: Double, lon: Double) = lat in minLat..maxLat && lon in minLon..maxLon
}

data class LatLon(val lat: Double, val lon: Double)

/** Decoded image pixels, ARGB row by row. */
class Raster(val width: Int, val height: Int, val argb: IntArray)

/** Turns image bytes into pixels; the platform supplies it (ImageIO on the desktop). */
fun interface RasterDecoder {
    fun decode(bytes: ByteArray): Raster
}

/** Height above sea level along a line. */
data class Profile(
    val distanceM: Double,
    val ascentM: Double,
    val descentM: Double,
    val minM: Double,
    val maxM: Double,
    /** Share of the samples with no elevation (outside the installed terrain). */
    val missingFraction: Double,
    val points: List<Point>,
) {
    data class Point(val distanceM: Double, val elevationM: Double?, val lat: Double, val lon: Double)
}

interface ElevationService : AutoCloseable {
    /** Metres at the point, or null where there is no terrain. */
    fun elevation(lat: Double, lon: Double): Double?

    /**
     * Samples the line every [STEP_M] metres (sparser on lines so long they would pass
     * [MAX_SAMPLES]), vertices included. Null for fewer than two points or when no sample has an
     * elevation. Ascent and descent add up the rises and drops between consecutive known samples.
     */
    fun profile(line: List<LatLon>): Profile? {
        if (line.size < 2) return null
        val legs = line.zipWithNext(::metres)
        val step = maxOf(STEP_M, legs.sum() / MAX_SAMPLES)
        val points = ArrayList<Profile.Point>()
        var at = 0.0
        line.zipWithNext().forEachIndexed { i, (from, to) ->
            val samples = ceil(legs[i] / step).toInt().coerceAtLeast(1)
            // Each leg gives its start and the points along it; the line's last point is added after.
            for (k in 0 until samples) {
                val fraction = k.toDouble() / samples
                val lat = from.lat + (to.lat - from.lat) * fraction
                val lon = from.lon + (to.lon - from.lon) * fraction
                points += Profile.Point(at + legs[i] * fraction, elevation(lat, lon), lat, lon)
            }
            at += legs[i]
        }
        val end = line.last()
        points += Profile.Point(at, elevation(end.lat, end.lon), end.lat, end.lon)
        val known = points.mapNotNull { it.elevationM }
        if (known.isEmpty()) return null
        val steps = known.zipWithNext { before, after -> after - before }
        return Profile(at, steps.filter { it > 0 }.sum(), -steps.filter { it < 0 }.sum(),
            known.min(), known.max(), 1 - known.size.toDouble() / points.size, points)
    }
}

private const val STEP_M = 10.0
private const val MAX_SAMPLES = 1000

/** Great-circle distance in metres. */
private fun metres(a: LatLon, b: LatLon): Double {
    val halfDLat = Math.toRadians(b.lat - a.lat) / 2
    val halfDLon = Math.toRadians(b.lon - a.lon) / 2
    val haversine = sin(halfDLat) * sin(halfDLat) +
        cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(halfDLon) * sin(halfDLon)
    // Rounding can push it a hair past 1 for points on opposite sides of the earth.
    return 2 * 6_371_000 * asin(sqrt(haversine.coerceAtMost(1.0)))
}
