/*
 * Checks NmeaReader, which merges the GGA and RMC sentences of one second into a single fix.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NmeaReaderTest {
    /**
     * Wraps a body as a sentence: a dollar sign, the body, an asterisk, and the XOR of all body
     * characters as two hex digits.
     */
    private fun s(body: String) = "$" + body + "*%02X\r".format(body.fold(0) { a, c -> a xor c.code })

    @Test fun combinesGgaAndRmcOfOneSecond() {
        val r = NmeaReader()
        val gga = r.line(s("GPGGA,123519.00,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,"))!!
        // 4807.038 is 48° 7.038', and 7.038 / 60 gives 48.1173°; W makes the longitude negative.
        assertEquals(48.1173, gga.lat, 1e-4); assertEquals(-11.5167, gga.lon, 1e-4)
        // An HDOP of 0.9 gives 4.5 m, five times its value.
        assertEquals(545.4, gga.altitudeM); assertEquals(4.5, gga.accuracyM!!, 1e-9); assertNull(gga.speedMps)
        val rmc = r.line(s("GNRMC,123519.00,A,4807.038,S,01131.000,E,022.4,084.4,230394,003.1,W"))!!
        assertEquals(-48.1173, rmc.lat, 1e-4); assertEquals(545.4, rmc.altitudeM)
        // 22.4 knots is 11.523 m/s, and the altitude carries over from the GGA of the same second.
        assertEquals(11.523, rmc.speedMps!!, 1e-3); assertEquals(84.4, rmc.courseDeg)
        // A new second starts afresh: the old speed doesn't stick to it.
        assertNull(r.line(s("GPGGA,123520.00,4807.038,N,01131.000,W,1,08,0.9,545.4,M,46.9,M,,"))!!.speedMps)
    }

    @Test fun ignoresBadAndFixlessLines() {
        val r = NmeaReader()
        val good = s("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")
        // One changed digit breaks the checksum; below, a missing checksum, fix quality 0, RMC
        // status V and a GSV sentence each give no fix.
        assertNull(r.line(good.replace("4807", "4808")))
        assertNull(r.line(good.substringBefore('*')))
        assertNull(r.line(s("GPGGA,123519,4807.038,N,01131.000,E,0,00,,,M,,M,,")))
        assertNull(r.line(s("GPRMC,123519,V,4807.038,N,01131.000,E,0.0,,230394,,")))
        assertNull(r.line(s("GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00")))
    }
}
