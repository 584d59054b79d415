package com.cyletor.domain

import java.util.Locale
import kotlin.math.abs

/** Coordinates as people type them, and the place messages shared in the group chat. */
object Coordinates {

    /** A place read back from a chat message; [name] is null when the message only had coordinates. */
    data class Place(val name: String?, val lat: Double, val lon: Double)

    private const val PIN = "📍"
    private val TOKEN = Regex("""([NSEW])|([-+]?\d+(?:\.\d+)?)""")
    private val SEPARATORS = Regex("""[\s,;°º'"′″’”]+""")

    /**
     * Reads "47.6062, -122.3321", "47.6062 -122.3321", "47.6062N 122.3321W", "N 47 36.372 W 122 19.926"
     * or 47°36'22"N 122°19'55"W. Without hemisphere letters latitude comes first; with them either
     * order works. Anything else in the text, or a point off the globe, gives null.
     */
    fun parse(text: String): Pair<Double, Double>? {
        val t = text.trim().uppercase()
        if (TOKEN.replace(t, " ").replace(SEPARATORS, "").isNotEmpty()) return null
        val toks = TOKEN.findAll(t).map { it.value }.toList()
        val groups: List<List<String>> = if (toks.none { it[0] in "NSEW" }) {
            if (toks.size !in setOf(2, 4, 6)) return null
            toks.chunked(toks.size / 2)
        } else {
            // Letters lead every part ("N 47 W 122") or close it ("47N 122W").
            val prefix = toks[0][0] in "NSEW"
            val gs = mutableListOf(mutableListOf<String>())
            for (tk in toks) {
                val h = tk[0] in "NSEW"
                if (h && prefix && gs.last().isNotEmpty()) gs += mutableListOf<String>()
                gs.last() += tk
                if (h && !prefix) gs += mutableListOf<String>()
            }
            gs.filter { it.isNotEmpty() }
        }
        if (groups.size != 2) return null
        val (a, ha) = value(groups[0]) ?: return null
        val (b, hb) = value(groups[1]) ?: return null
        val swap = ha == 'E' || ha == 'W' || hb == 'N' || hb == 'S'
        if (swap && (ha == 'N' || ha == 'S' || hb == 'E' || hb == 'W')) return null
        val (lat, lon) = if (swap) b to a else a to b
        return if (lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
    }

    /** Degrees, minutes and seconds (the last two optional) and the hemisphere letter of one part. */
    private fun value(g: List<String>): Pair<Double, Char?>? {
        val h = g.firstOrNull { it[0] in "NSEW" }?.get(0)
        val n = g.filter { it[0] !in "NSEW" }
        if (n.isEmpty() || n.size > 3 || g.size - n.size > 1) return null
        val v = n.map { it.toDouble() }
        // Only the degrees carry a sign, only the last number a fraction, and minutes/seconds stay under 60.
        if (n.drop(1).any { it[0] in "+-" } || n.dropLast(1).any { '.' in it } || v.drop(1).any { it >= 60 }) return null
        val neg = n[0].startsWith("-")
        if (neg && h != null) return null
        val mag = abs(v[0]) + v.getOrElse(1) { 0.0 } / 60 + v.getOrElse(2) { 0.0 } / 3600
        return (if (neg || h == 'S' || h == 'W') -mag else mag) to h
    }

    /** "lat, lon" with five decimals (about a metre), in the form [parse] and map apps read. */
    fun format(lat: Double, lon: Double): String = String.format(Locale.ROOT, "%.5f, %.5f", lat, lon)

    /** The chat text that shares a named spot; [parsePlace] reads it back. */
    fun placeMessage(name: String, lat: Double, lon: Double): String = "$PIN $name\n${format(lat, lon)}"

    /** The place in a [placeMessage] (folder and note lines may follow), or null for any other text. */
    fun parsePlace(text: String): Place? {
        val lines = text.lines()
        val head = lines[0].trim()
        if (!head.startsWith(PIN)) return null
        val name = head.removePrefix(PIN).trim()
        parse(name)?.let { return Place(null, it.first, it.second) }
        val (lat, lon) = lines.getOrNull(1)?.let(::parse) ?: return null
        return Place(name.ifEmpty { null }, lat, lon)
    }

    /** The folder (after "📁 ") and note (after "📝 ", to the end) a shared place carries. */
    fun placeExtras(text: String): Pair<String?, String?> {
        // The folder line comes before the note, so a note's own lines are never taken for it.
        val folder = text.substringBefore("\n📝 ").lines().drop(1).firstOrNull { it.startsWith("📁 ") }?.removePrefix("📁 ")?.trim()
        val note = text.substringAfter("\n📝 ", "").trim()
        return folder?.ifEmpty { null } to note.ifEmpty { null }
    }
}
