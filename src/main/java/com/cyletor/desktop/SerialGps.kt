package com.cyletor.desktop

import com.cyletor.domain.NmeaReader
import com.fazecast.jSerialComm.SerialPort

/**
 * Reads a serial GPS as NMEA sentences on a background thread and feeds each
 * line through [NmeaReader], reporting every fix it yields.
 */
class SerialGps(
    private val portName: String,
    private val baud: Int,
    private val onFix: (NmeaReader.Fix) -> Unit,
    private val onGone: () -> Unit, // fires when the port can't be opened or stops delivering data
) {
    private val port: SerialPort = SerialPort.getCommPort(portName)

    @Volatile private var running = true

    /**
     * Daemon thread, so a stuck read never keeps the JVM alive on exit.
     */
    fun start() = Thread({ run() }, "gps-$portName").apply { isDaemon = true }.start()

    fun close() {
        // The flag is cleared before closing the port so that the reader's finally block sees a
        // deliberate close and skips onGone.
        running = false
        runCatching { port.closePort() }
    }

    private fun run() {
        port.setComPortParameters(baud, 8, 1, SerialPort.NO_PARITY)
        // 2s read timeout so we notice running=false / gone-ness promptly.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 1000)
        if (!port.openPort()) {
            onGone()
            return
        }
        val reader = NmeaReader()
        val line = StringBuilder()
        val buf = ByteArray(1024)
        var lastData = System.currentTimeMillis()
        try {
            while (running) {
                val n = port.readBytes(buf, buf.size)
                if (n < 0) break // port closed / read error: gone
                if (n == 0) {
                    // More than 15s without any bytes counts as the device being gone.
                    if (System.currentTimeMillis() - lastData > 15_000) break
                    continue
                }
                lastData = System.currentTimeMillis()
                for (i in 0 until n) {
                    // Each byte becomes one char, which is enough for ASCII NMEA.
                    val c = buf[i].toInt().toChar()
                    if (c == '\n') {
                        val g = reader.line(line.toString())
                        if (g != null) onFix(g)
                        line.clear()
                    } else if (line.length < 200) {
                        line.append(c)
                    }
                }
            }
        } finally {
            runCatching { port.closePort() }
            // Reports gone only when the loop ended on its own: a read error, a silent port, or an
            // exception.
            if (running) onGone()
        }
    }
}
