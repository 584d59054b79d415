package com.cyletor.domain

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.cos
import kotlin.math.hypot

/**
 * A drawing as chat text anyone can read: "✏️ note" on the first line, then the strokes on the
 * second, "lat,lon lat,lon;lat,lon …" (points by spaces, strokes by semicolons).
 */
object SketchCodec {
    private const val HEAD = "✏️"
    private val REMOVAL = Regex("^🗑️ Removed drawing (\\S+)$")
    private val NUMBER = Regex("-?\\d+(\\.\\d+)?")

    fun message(sketch: Sketch): String = encode(sketch, 5)

    private fun encode(sketch: Sketch, decimals: Int): String =
        "$HEAD ${sketch.note.replace('\n', ' ').trim()}".trimEnd() + "\n" +
            sketch.strokes.joinToString(";") { stroke ->
                stroke.joinToString(" ") { "${number(it.lat, decimals)},${number(it.lon, decimals)}" }
            }

    private fun number(value: Double, decimals: Int) =
        BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /**
     * [text] as it is when its UTF-8 fits [maxBytes]; otherwise a sketch is simplified
     * (Douglas-Peucker with a growing tolerance, four decimals once that passes ~10 m) until it
     * fits, and as a last resort cut to its strokes' end points and then to fewer strokes.
     * Text that is not a sketch comes back unchanged.
     */
    fun fitTo(text: String, maxBytes: Int): String {
        fun fits(candidate: String) = candidate.toByteArray(Charsets.UTF_8).size <= maxBytes
        if (fits(text)) return text
        val sketch = parse(text) ?: return text
        var tolerance = 0.00001
        while (tolerance < 1.0) {
            // Past about 10 m of tolerance the fifth decimal (about a metre) no longer matters.
            val decimals = if (tolerance >= 0.0001) 4 else 5
            val simplified = encode(Sketch(sketch.note, sketch.strokes.map { simplify(it, tolerance) }), decimals)
            if (fits(simplified)) return simplified
            tolerance *= 2
        }
        val ends = sketch.strokes.map { listOf(it.first(), it.last()) }
        for (count in ends.size downTo 1) {
            val cut = encode(Sketch(sketch.note, ends.take(count)), 4)
            if (fits(cut)) return cut
        }
        return encode(Sketch(sketch.note, ends.take(1)), 4)
    }

    /** Douglas-Peucker: keep the ends, and any point further than [tol] degrees (longitude scaled
     *  to the latitude) off the line between the points kept around it. */
    private fun simplify(points: List<LL>, tolerance: Double): List<LL> {
        if (points.size < 3) return points
        val lonScale = cos(Math.toRadians(points[0].lat))
        val start = points.first()
        val end = points.last()
        val lineX = (end.lon - start.lon) * lonScale
        val lineY = end.lat - start.lat
        val lineLength = hypot(lineX, lineY)
        var farthest = 0
        var farthestDistance = -1.0
        for (i in 1 until points.size - 1) {
            val pointX = (points[i].lon - start.lon) * lonScale
            val pointY = points[i].lat - start.lat
            // Off the line, or off its start when both ends are the same point.
            val distance = if (lineLength == 0.0) {
                hypot(pointX, pointY)
            } else {
                Math.abs(pointX * lineY - pointY * lineX) / lineLength
            }
            if (distance > farthestDistance) {
                farthestDistance = distance
                farthest = i
            }
        }
        if (farthestDistance <= tolerance) return listOf(start, end)
        val before = simplify(points.subList(0, farthest + 1), tolerance)
        val after = simplify(points.subList(farthest, points.size), tolerance)
        // The farthest point ends the first half and starts the second; it is kept once.
        return before.dropLast(1) + after
    }

    fun parse(text: String): Sketch? {
        val lines = text.trim().lines()
        if (lines.size != 2 || !lines[0].startsWith(HEAD)) return null
        val strokes = lines[1].split(';').map { stroke ->
            stroke.trim().split(' ').map { point ->
                val parts = point.split(',')
                if (parts.size != 2 || !parts.all { NUMBER.matches(it) }) return null
                LL(parts[0].toDouble(), parts[1].toDouble())
                    .takeIf { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 } ?: return null
            }
        }
        return Sketch(lines[0].removePrefix(HEAD).trim(), strokes)
    }

    fun removal(id: String): String = "🗑️ Removed drawing $id"

    fun removedId(text: String): String? = REMOVAL.find(text.trim())?.groupValues?.get(1)
}
