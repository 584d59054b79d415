package com.cyletor.domain

/**
 * Turns NMEA 0183 lines from a serial GPS into fixes. GGA gives altitude and HDOP, RMC speed and
 * course; values from the two are combined while they share a UTC time, so whichever sentence
 * comes second yields the complete fix. Lines with a missing or wrong checksum are ignored.
 */
class NmeaReader {

    /** [atMs] is when the line arrived: a serial GPS speaks in real time, and this clock is what fix ages are measured on. */
    data class Fix(val lat: Double, val lon: Double, val altitudeM: Double?, val accuracyM: Double?,
                   val speedMps: Double?, val courseDeg: Double?, val atMs: Long)

    private var time = ""
    private var altitudeM: Double? = null
    private var accuracyM: Double? = null
    private var speedMps: Double? = null
    private var courseDeg: Double? = null

    /** The fix this line completes, or null for other sentences, bad lines and "no fix" reports. */
    fun line(text: String): Fix? {
        val s = text.trim()
        val star = s.lastIndexOf('*')
        if (!s.startsWith("$") || star < 0) return null
        val sum = s.substring(star + 1).toIntOrNull(16) ?: return null
        if (s.substring(1, star).fold(0) { a, c -> a xor c.code } != sum) return null
        val f = s.substring(1, star).split(',')
        if (f[0].length != 5 || f.size < 10) return null
        if (f[1] != time) { time = f[1]; altitudeM = null; accuracyM = null; speedMps = null; courseDeg = null }
        val (lat, lon) = when (f[0].substring(2)) {
            "GGA" -> {
                if ((f[6].toIntOrNull() ?: 0) == 0) return null  // quality 0: no fix
                altitudeM = f[9].toDoubleOrNull()
                accuracyM = f[8].toDoubleOrNull()?.let { it * UERE_M }
                position(f[2], f[3], f[4], f[5])
            }
            "RMC" -> {
                if (f[2] != "A") return null
                speedMps = f[7].toDoubleOrNull()?.let { it * KNOT_MPS }
                courseDeg = f[8].toDoubleOrNull()
                position(f[3], f[4], f[5], f[6])
            }
            else -> null
        } ?: return null
        if (!Geo.isValidCoordinate(lat, lon)) return null
        return Fix(lat, lon, altitudeM, accuracyM, speedMps, courseDeg, System.currentTimeMillis())
    }

    /** "ddmm.mmmm",N / "dddmm.mmmm",E fields as signed degrees. */
    private fun position(lat: String, ns: String, lon: String, ew: String): Pair<Double, Double>? {
        fun deg(v: String, h: String, neg: String): Double? {
            val x = v.toDoubleOrNull() ?: return null
            val d = (x / 100).toInt()
            val m = x - d * 100
            if (m >= 60 || h !in setOf("N", "S", "E", "W")) return null
            return (d + m / 60) * if (h == neg) -1 else 1
        }
        return deg(lat, ns, "S")?.let { a -> deg(lon, ew, "W")?.let { a to it } }
    }

    companion object {
        /** Typical user equivalent range error, metres: HDOP times this is the usual horizontal accuracy estimate. */
        private const val UERE_M = 5.0
        private const val KNOT_MPS = 0.514444
    }
}
