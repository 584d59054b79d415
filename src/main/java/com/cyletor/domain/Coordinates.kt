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
        val upper = text.trim().uppercase()
        // Anything but numbers, hemisphere letters and separators makes it something else.
        if (TOKEN.replace(upper, " ").replace(SEPARATORS, "").isNotEmpty()) return null
        val tokens = TOKEN.findAll(upper).map { it.value }.toList()
        val groups: List<List<String>> = if (tokens.none { it[0] in "NSEW" }) {
            if (tokens.size !in setOf(2, 4, 6)) return null
            tokens.chunked(tokens.size / 2)
        } else {
            // Letters lead every part ("N 47 W 122") or close it ("47N 122W").
            val lettersLead = tokens[0][0] in "NSEW"
            val parts = mutableListOf(mutableListOf<String>())
            for (token in tokens) {
                val isLetter = token[0] in "NSEW"
                if (isLetter && lettersLead && parts.last().isNotEmpty()) parts += mutableListOf<String>()
                parts.last() += token
                if (isLetter && !lettersLead) parts += mutableListOf<String>()
            }
            parts.filter { it.isNotEmpty() }
        }
        if (groups.size != 2) return null
        val (firstValue, firstLetter) = value(groups[0]) ?: return null
        val (secondValue, secondLetter) = value(groups[1]) ?: return null
        // Letters that put longitude first and letters that put latitude first disagree.
        val longitudeFirst = firstLetter == 'E' || firstLetter == 'W' || secondLetter == 'N' || secondLetter == 'S'
        val latitudeFirst = firstLetter == 'N' || firstLetter == 'S' || secondLetter == 'E' || secondLetter == 'W'
        if (longitudeFirst && latitudeFirst) return null
        val (lat, lon) = if (longitudeFirst) secondValue to firstValue else firstValue to secondValue
        return if (lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
    }

    /** Degrees, minutes and seconds (the last two optional) and the hemisphere letter of one part. */
    private fun value(part: List<String>): Pair<Double, Char?>? {
        val letter = part.firstOrNull { it[0] in "NSEW" }?.get(0)
        val numbers = part.filter { it[0] !in "NSEW" }
        if (numbers.isEmpty() || numbers.size > 3 || part.size - numbers.size > 1) return null
        val values = numbers.map { it.toDouble() }
        // Only the degrees carry a sign, only the last number a fraction, and minutes/seconds stay under 60.
        if (numbers.drop(1).any { it[0] in "+-" }) return null
        if (numbers.dropLast(1).any { '.' in it }) return null
        if (values.drop(1).any { it >= 60 }) return null
        val negative = numbers[0].startsWith("-")
        if (negative && letter != null) return null
        val degrees = abs(values[0]) + values.getOrElse(1) { 0.0 } / 60 + values.getOrElse(2) { 0.0 } / 3600
        return (if (negative || letter == 'S' || letter == 'W') -degrees else degrees) to letter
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
        val folder = text.substringBefore("\n📝 ").lines().drop(1)
            .firstOrNull { it.startsWith("📁 ") }?.removePrefix("📁 ")?.trim()
        val note = text.substringAfter("\n📝 ", "").trim()
        return folder?.ifEmpty { null } to note.ifEmpty { null }
    }
}
