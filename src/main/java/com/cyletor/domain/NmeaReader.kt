package com.cyletor.domain

/**
 * Turns NMEA 0183 lines from a serial GPS into fixes. GGA gives altitude and HDOP, RMC speed and
 * course; values from the two are combined while they share a UTC time, so whichever sentence
 * comes second yields the complete fix. Lines with a missing or wrong checksum are ignored.
 */
class NmeaReader {

    /** [atMs] is when the line arrived: a serial GPS speaks in real time, and this clock is what fix
     *  ages are measured on. */
    data class Fix(val lat: Double, val lon: Double, val altitudeM: Double?, val accuracyM: Double?,
                   val speedMps: Double?, val courseDeg: Double?, val atMs: Long)

    private var time = ""
    private var altitudeM: Double? = null
    private var accuracyM: Double? = null
    private var speedMps: Double? = null
    private var courseDeg: Double? = null

    /** The fix this line completes, or null for other sentences, bad lines and "no fix" reports. */
    fun line(text: String): Fix? {
        val sentence = text.trim()
        val star = sentence.lastIndexOf('*')
        if (!sentence.startsWith("$") || star < 0) return null
        val checksum = sentence.substring(star + 1).toIntOrNull(16) ?: return null
        // The checksum is the XOR of every character between the '$' and the '*'.
        if (sentence.substring(1, star).fold(0) { sum, char -> sum xor char.code } != checksum) return null
        val fields = sentence.substring(1, star).split(',')
        if (fields[0].length != 5 || fields.size < 10) return null
        if (fields[1] != time) {
            // A new UTC time starts a new fix; nothing of the previous one carries over.
            time = fields[1]
            altitudeM = null
            accuracyM = null
            speedMps = null
            courseDeg = null
        }
        // The first two letters name the talker (GP, GN, GL, …); any of them will do.
        val (lat, lon) = when (fields[0].substring(2)) {
            "GGA" -> {
                if ((fields[6].toIntOrNull() ?: 0) == 0) return null  // quality 0: no fix
                altitudeM = fields[9].toDoubleOrNull()
                accuracyM = fields[8].toDoubleOrNull()?.let { it * UERE_M }
                position(fields[2], fields[3], fields[4], fields[5])
            }
            "RMC" -> {
                if (fields[2] != "A") return null
                speedMps = fields[7].toDoubleOrNull()?.let { it * KNOT_MPS }
                courseDeg = fields[8].toDoubleOrNull()
                position(fields[3], fields[4], fields[5], fields[6])
            }
            else -> null
        } ?: return null
        if (!Geo.isValidCoordinate(lat, lon)) return null
        return Fix(lat, lon, altitudeM, accuracyM, speedMps, courseDeg, System.currentTimeMillis())
    }

    /** "ddmm.mmmm",N / "dddmm.mmmm",E fields as signed degrees. */
    private fun position(lat: String, ns: String, lon: String, ew: String): Pair<Double, Double>? {
        fun degrees(field: String, hemisphere: String, negative: String): Double? {
            val packed = field.toDoubleOrNull() ?: return null
            val whole = (packed / 100).toInt()
            val minutes = packed - whole * 100
            if (minutes >= 60 || hemisphere !in setOf("N", "S", "E", "W")) return null
            return (whole + minutes / 60) * if (hemisphere == negative) -1 else 1
        }
        val latitude = degrees(lat, ns, "S") ?: return null
        val longitude = degrees(lon, ew, "W") ?: return null
        return latitude to longitude
    }

    companion object {
        /** Typical user equivalent range error, metres: HDOP times this is the usual horizontal accuracy
         *  estimate. */
        private const val UERE_M = 5.0
        private const val KNOT_MPS = 0.514444
    }
}
