package com.cyletor.desktop

import com.cyletor.domain.NmeaReader
import com.cyletor.transport.mesh.MeshtasticProto
import com.fazecast.jSerialComm.SerialPort

/**
 * Detects what is attached to a serial port: a GPS or a Meshtastic radio.
 *
 * GPS check: read a couple of checksum-valid NMEA sentences at a common GPS baud.
 * Radio check: send the Meshtastic want_config request and look for the
 * framing that answers it.
 *
 * Probing opens the port and writes to it, so call [probe] deliberately,
 * not continuously.
 */
object SerialProbe {
    enum class Kind { GPS, RADIO }

    data class Found(val port: String, val kind: Kind, val baud: Int, val label: String)

    fun ports(): List<SerialPort> =
        runCatching { SerialPort.getCommPorts().toList() }.getOrDefault(emptyList())

    /** Probe one port. Ports with a known radio-board USB vendor id get the
     *  radio check first; everything else gets GPS first. */
    fun probe(port: SerialPort): Found? {
        val label = port.portDescription?.takeIf { it.isNotBlank() } ?: port.systemPortName
        // Ports whose vendor id is in this set get the radio check first.
        val radioVendor = port.vendorID in setOf(0x2886, 0x239A, 0x303A)
        val order = if (radioVendor) listOf(Kind.RADIO, Kind.GPS) else listOf(Kind.GPS, Kind.RADIO)
        for (kind in order) {
            when (kind) {
                // Each baud reopens the port for up to 2.5s, so a silent port can take about 10s
                // here plus 3s for the radio check.
                Kind.GPS -> for (baud in listOf(9600, 4800, 38400, 115200)) {
                    if (looksLikeNmea(port, baud)) return Found(port.systemPortName, Kind.GPS, baud, label)
                }
                Kind.RADIO -> {
                    // A radio is always reported at 115200, the only rate it is probed at.
                    if (looksLikeMeshtastic(port)) return Found(port.systemPortName, Kind.RADIO, 115200, label)
                }
            }
        }
        return null
    }

    private fun open(port: SerialPort, baud: Int): Boolean {
        port.setComPortParameters(baud, 8, 1, SerialPort.NO_PARITY)
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 500, 1000)
        return port.openPort()
    }

    /** Two intact NMEA sentences (checksum-verified `$G…` lines) = GPS. */
    private fun looksLikeNmea(port: SerialPort, baud: Int): Boolean {
        if (!open(port, baud)) return false
        try {
            val reader = NmeaReader()
            val deadline = System.currentTimeMillis() + 2_500
            var good = 0
            val line = StringBuilder()
            val buf = ByteArray(512)
            while (System.currentTimeMillis() < deadline && good < 2) {
                val n = port.readBytes(buf, buf.size)
                // A negative read result is treated as no bytes, so probing keeps going until the
                // deadline.
                for (i in 0 until maxOf(n, 0)) {
                    val c = buf[i].toInt().toChar()
                    if (c == '\n') {
                        val l = line.toString().trim()
                        // Only lines starting with $G that contain '*' and pass the checksum are
                        // counted.
                        if (l.startsWith("\$G") && l.contains('*') && validChecksum(l)) good++
                        reader.line(l) // also exercise the real parser
                        line.clear()
                    } else if (line.length < 200) line.append(c)
                }
            }
            return good >= 2
        } finally {
            // Closed on every path so the next probe or a real reader can open the port.
            port.closePort()
        }
    }

    private fun validChecksum(s: String): Boolean {
        val star = s.lastIndexOf('*')
        // The two hex digits after the last '*' are used; a missing or non-hex value fails the
        // check.
        val want = s.substring(star + 1).take(2).toIntOrNull(16) ?: return false
        var x = 0
        // XOR of the chars between '$' and '*'. For example, "$AB*03" passes because 0x41 xor 0x42
        // = 0x03.
        for (c in s.substring(1, star)) x = x xor c.code
        return x == want
    }

    /** want_config request, then wait for the 0x94C3 framing that begins
     *  every response. */
    private fun looksLikeMeshtastic(port: SerialPort): Boolean {
        if (!open(port, 115200)) return false
        try {
            port.writeBytes(ByteArray(32) { 0xC3.toByte() }, 32) // a run of 0xC3 bytes ahead of the request
            // Masked to 28 bits, so the nonce is always non-negative (0..268435455).
            val nonce = (System.nanoTime() and 0xFFFFFFF)
            val want = SerialRadioPipe.frame(MeshtasticProto.wantConfig(nonce))
            port.writeBytes(want, want.size)
            val deadline = System.currentTimeMillis() + 3_000
            val buf = ByteArray(512)
            var prev = 0
            while (System.currentTimeMillis() < deadline) {
                val n = port.readBytes(buf, buf.size)
                for (i in 0 until maxOf(n, 0)) {
                    val b = buf[i].toInt() and 0xFF
                    // prev carries over between reads, so a 0x94 0xC3 pair split across two reads
                    // is still found.
                    if (prev == 0x94 && b == 0xC3) return true
                    prev = b
                }
            }
            return false
        } finally {
            port.closePort()
        }
    }
}
