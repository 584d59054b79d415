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

    fun message(s: Sketch): String = encode(s, 5)

    private fun encode(s: Sketch, decimals: Int): String =
        "$HEAD ${s.note.replace('\n', ' ').trim()}".trimEnd() + "\n" +
            s.strokes.joinToString(";") { st -> st.joinToString(" ") { "${num(it.lat, decimals)},${num(it.lon, decimals)}" } }

    private fun num(v: Double, decimals: Int) =
        BigDecimal(v).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /**
     * [text] as it is when its UTF-8 fits [maxBytes]; otherwise a sketch is simplified
     * (Douglas-Peucker with a growing tolerance, four decimals once that passes ~10 m) until it
     * fits, and as a last resort cut to its strokes' end points and then to fewer strokes.
     * Text that is not a sketch comes back unchanged.
     */
    fun fitTo(text: String, maxBytes: Int): String {
        fun fits(t: String) = t.toByteArray(Charsets.UTF_8).size <= maxBytes
        if (fits(text)) return text
        val s = parse(text) ?: return text
        var tol = 0.00001
        while (tol < 1.0) {
            val t = encode(Sketch(s.note, s.strokes.map { simplify(it, tol) }), if (tol >= 0.0001) 4 else 5)
            if (fits(t)) return t
            tol *= 2
        }
        val ends = s.strokes.map { listOf(it.first(), it.last()) }
        for (n in ends.size downTo 1) encode(Sketch(s.note, ends.take(n)), 4).let { if (fits(it)) return it }
        return encode(Sketch(s.note, ends.take(1)), 4)
    }

    /** Douglas-Peucker: keep the ends, and any point further than [tol] degrees (longitude scaled
     *  to the latitude) off the line between the points kept around it. */
    private fun simplify(pts: List<LL>, tol: Double): List<LL> {
        if (pts.size < 3) return pts
        val k = cos(Math.toRadians(pts[0].lat))
        val a = pts.first(); val b = pts.last()
        val dx = (b.lon - a.lon) * k; val dy = b.lat - a.lat; val len = hypot(dx, dy)
        var far = 0; var most = -1.0
        for (i in 1 until pts.size - 1) {
            val px = (pts[i].lon - a.lon) * k; val py = pts[i].lat - a.lat
            val d = if (len == 0.0) hypot(px, py) else Math.abs(px * dy - py * dx) / len
            if (d > most) { most = d; far = i }
        }
        if (most <= tol) return listOf(a, b)
        return simplify(pts.subList(0, far + 1), tol).dropLast(1) + simplify(pts.subList(far, pts.size), tol)
    }

    fun parse(text: String): Sketch? {
        val lines = text.trim().lines()
        if (lines.size != 2 || !lines[0].startsWith(HEAD)) return null
        val strokes = lines[1].split(';').map { st ->
            st.trim().split(' ').map { p ->
                val c = p.split(',')
                if (c.size != 2 || !c.all { NUMBER.matches(it) }) return null
                LL(c[0].toDouble(), c[1].toDouble()).takeIf { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 } ?: return null
            }
        }
        return Sketch(lines[0].removePrefix(HEAD).trim(), strokes)
    }

    fun removal(id: String): String = "🗑️ Removed drawing $id"

    fun removedId(text: String): String? = REMOVAL.find(text.trim())?.groupValues?.get(1)
}
