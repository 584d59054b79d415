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
    data class Line(val target: String, val label: String, val lat: Double, val lon: Double, val deg: Double, val atMs: Long, val by: String)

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

    fun encode(b: Bearing): String = hiddenLine("bearing",
        JSONObject().put("id", b.id).put("label", b.label).put("lat", b.fromLat).put("lon", b.fromLon)
            .put("deg", b.bearingDeg).put("at", b.atMs))

    fun parse(text: String, by: String): Line? = hiddenJson(text, "bearing")?.let { o ->
        runCatching {
            Line(o.getString("id"), o.optString("label", o.getString("id")), o.getDouble("lat"), o.getDouble("lon"),
                normalize(o.getDouble("deg")), o.getLong("at"), by)
        }.getOrNull()
    }

    fun removedTarget(text: String): String? = hiddenFields(text, "bearing-off")?.takeIf { it.isNotEmpty() }

    /** The point [metres] along the great circle leaving (lat, lon) on bearing [deg]. */
    fun destination(lat: Double, lon: Double, deg: Double, metres: Double): Pair<Double, Double> {
        val d = metres / EARTH_M; val th = Math.toRadians(deg)
        val p1 = Math.toRadians(lat); val l1 = Math.toRadians(lon)
        val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(th))
        val l2 = l1 + atan2(sin(th) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
        return Math.toDegrees(p2) to (Math.toDegrees(l2) + 540.0) % 360.0 - 180.0
    }

    /**
     * Where two or more lines meet, or null when no pair crosses ahead of both observers within
     * MAX_RANGE_M. Worked on a flat map around the observers, which holds at these distances.
     */
    fun fix(lines: List<Line>): Fix? {
        if (lines.size < 2) return null
        val lat0 = lines.map { it.lat }.average(); val lon0 = lines.map { it.lon }.average()
        val my = Math.toRadians(1.0) * EARTH_M; val mx = my * cos(Math.toRadians(lat0))
        val crossings = mutableListOf<Pair<Double, Double>>()
        var best = 0.0
        for (i in lines.indices) for (j in i + 1 until lines.size) {
            val a = lines[i]; val b = lines[j]
            val ax = (a.lon - lon0) * mx; val ay = (a.lat - lat0) * my
            val bx = (b.lon - lon0) * mx; val by = (b.lat - lat0) * my
            val adx = sin(Math.toRadians(a.deg)); val ady = cos(Math.toRadians(a.deg))
            val bdx = sin(Math.toRadians(b.deg)); val bdy = cos(Math.toRadians(b.deg))
            val cross = adx * bdy - ady * bdx
            if (abs(cross) < sin(Math.toRadians(PARALLEL_DEG))) continue
            val wx = bx - ax; val wy = by - ay
            val ta = (wx * bdy - wy * bdx) / cross; val tb = (wx * ady - wy * adx) / cross
            if (ta <= 0 || tb <= 0 || ta > MAX_RANGE_M || tb > MAX_RANGE_M) continue
            crossings.add((ax + ta * adx) to (ay + ta * ady))
            best = maxOf(best, Math.toDegrees(asin(abs(cross).coerceAtMost(1.0))))
        }
        if (crossings.isEmpty()) return null
        val x = crossings.map { it.first }.average(); val y = crossings.map { it.second }.average()
        val spread = crossings.maxOf { p -> crossings.maxOf { q -> hypot(p.first - q.first, p.second - q.second) } }
        return Fix(lat0 + y / my, lon0 + x / mx, spread, best < WEAK_DEG)
    }
}
