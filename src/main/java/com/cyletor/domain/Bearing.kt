package com.cyletor.domain

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** A compass bearing to something ([id] names the target, [label] says it in words), taken
 *  from where the sender stood. */
data class Bearing(
    val id: String,
    val label: String,
    val fromLat: Double,
    val fromLon: Double,
    val bearingDeg: Double,
    val atMs: Long,
)

/**
 * Bearings as housekeeping lines ("bearing" with JSON, "bearing-off <target>" to drop a target),
 * and where the lines to one target cross.
 */
object BearingCodec {
    data class Line(
        val target: String,
        val label: String,
        val lat: Double,
        val lon: Double,
        val deg: Double,
        val atMs: Long,
        val by: String,
    )

    /** Where the lines meet: the mean of the pairwise crossings, how far apart those lie, and
     *  whether the best crossing is so shallow that a small error moves it a long way. */
    data class Fix(val lat: Double, val lon: Double, val spreadM: Double, val weakAngle: Boolean)

    private const val EARTH_M = 6_371_008.8
    /** Lines closer to parallel than this don't cross anywhere useful. */
    private const val PARALLEL_DEG = 3.0
    /** A best crossing angle under this makes the fix weak. */
    private const val WEAK_DEG = 30.0
    /** A crossing further than this from either observer is not a sighting. */
    private const val MAX_RANGE_M = 50_000.0

    fun normalize(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0

    fun encode(bearing: Bearing): String = hiddenLine("bearing",
        JSONObject().put("id", bearing.id).put("label", bearing.label).put("lat", bearing.fromLat)
            .put("lon", bearing.fromLon).put("deg", bearing.bearingDeg).put("at", bearing.atMs))

    fun parse(text: String, by: String): Line? = hiddenJson(text, "bearing")?.let { json ->
        runCatching {
            Line(json.getString("id"), json.optString("label", json.getString("id")),
                json.getDouble("lat"), json.getDouble("lon"), normalize(json.getDouble("deg")), json.getLong("at"), by)
        }.getOrNull()
    }

    fun removedTarget(text: String): String? = hiddenFields(text, "bearing-off")?.takeIf { it.isNotEmpty() }

    /** The point [metres] along the great circle leaving (lat, lon) on bearing [deg]. */
    fun destination(lat: Double, lon: Double, deg: Double, metres: Double): Pair<Double, Double> {
        // The distance as the angle it spans at the earth's centre.
        val arc = metres / EARTH_M
        val course = Math.toRadians(deg)
        val startLat = Math.toRadians(lat)
        val startLon = Math.toRadians(lon)
        val endLat = asin(sin(startLat) * cos(arc) + cos(startLat) * sin(arc) * cos(course))
        val endLon = startLon + atan2(sin(course) * sin(arc) * cos(startLat), cos(arc) - sin(startLat) * sin(endLat))
        // Longitude is brought back into -180..180 for a path that crosses the antimeridian.
        return Math.toDegrees(endLat) to (Math.toDegrees(endLon) + 540.0) % 360.0 - 180.0
    }

    /**
     * Where two or more lines meet, or null when no pair crosses ahead of both observers within
     * MAX_RANGE_M. Worked on a flat map around the observers, which holds at these distances.
     */
    fun fix(lines: List<Line>): Fix? {
        if (lines.size < 2) return null
        // The flat map's origin is the observers' mean place; x runs east and y north, in metres.
        val originLat = lines.map { it.lat }.average()
        val originLon = lines.map { it.lon }.average()
        val metresPerDegreeLat = Math.toRadians(1.0) * EARTH_M
        val metresPerDegreeLon = metresPerDegreeLat * cos(Math.toRadians(originLat))
        val crossings = mutableListOf<Pair<Double, Double>>()
        var bestAngle = 0.0
        for (i in lines.indices) for (j in i + 1 until lines.size) {
            val first = lines[i]
            val second = lines[j]
            val firstX = (first.lon - originLon) * metresPerDegreeLon
            val firstY = (first.lat - originLat) * metresPerDegreeLat
            val secondX = (second.lon - originLon) * metresPerDegreeLon
            val secondY = (second.lat - originLat) * metresPerDegreeLat
            // Each line's direction as a unit step east and north.
            val firstStepX = sin(Math.toRadians(first.deg))
            val firstStepY = cos(Math.toRadians(first.deg))
            val secondStepX = sin(Math.toRadians(second.deg))
            val secondStepY = cos(Math.toRadians(second.deg))
            // The sine of the angle between the lines.
            val cross = firstStepX * secondStepY - firstStepY * secondStepX
            if (abs(cross) < sin(Math.toRadians(PARALLEL_DEG))) continue
            val gapX = secondX - firstX
            val gapY = secondY - firstY
            // How far along each line the crossing lies; zero or less is behind that observer.
            val firstRange = (gapX * secondStepY - gapY * secondStepX) / cross
            val secondRange = (gapX * firstStepY - gapY * firstStepX) / cross
            if (firstRange <= 0 || secondRange <= 0) continue
            if (firstRange > MAX_RANGE_M || secondRange > MAX_RANGE_M) continue
            crossings.add((firstX + firstRange * firstStepX) to (firstY + firstRange * firstStepY))
            bestAngle = maxOf(bestAngle, Math.toDegrees(asin(abs(cross).coerceAtMost(1.0))))
        }
        if (crossings.isEmpty()) return null
        val meanX = crossings.map { it.first }.average()
        val meanY = crossings.map { it.second }.average()
        val spread = crossings.maxOf { p -> crossings.maxOf { q -> hypot(p.first - q.first, p.second - q.second) } }
        return Fix(originLat + meanY / metresPerDegreeLat, originLon + meanX / metresPerDegreeLon, spread,
            bestAngle < WEAK_DEG)
    }
}
