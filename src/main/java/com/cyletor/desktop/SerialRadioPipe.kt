/*
 * Moves byte frames between callers and a serial radio. open() sets up the port and starts a
 * reader thread that parses the incoming stream into frames. That thread and the callers share the
 * frames queue and the running flag. Each frame is queued before a Unit is emitted on fromNum, so
 * a collector that then calls read() finds it.
 */
package com.cyletor.desktop

import com.cyletor.transport.mesh.RadioPipe
import com.fazecast.jSerialComm.SerialPort
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Desktop transport over a 115200 8N1 serial link. On open, 32 wake bytes
 * (0xC3) are written, and a daemon reader thread collects the `0x94 0xC3`
 * framed payloads into a queue, signalling each new frame on [fromNum].
 */
class SerialRadioPipe(private val portName: String) : RadioPipe {
    private val _state = MutableStateFlow<RadioPipe.State>(RadioPipe.State.Closed)
    override val state = _state.asStateFlow()

    /**
     * The buffer lets tryEmit from the reader thread succeed with no suspended collector; a signal
     * is dropped only while 64 are already pending.
     */
    private val _fromNum = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
    override val fromNum = _fromNum.asSharedFlow()

    private val frames = LinkedBlockingQueue<ByteArray>()
    private val port = SerialPort.getCommPort(portName)
    @Volatile private var running = false

    override fun open() {
        _state.value = RadioPipe.State.Connecting
        port.setComPortParameters(115_200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
        // A 1000 ms read timeout makes readBytes return regularly, so readLoop rechecks running
        // within about a second of close().
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 1000, 1000)
        if (!port.openPort()) {
            _state.value = RadioPipe.State.Failed("Couldn't open $portName (in use by another program?)")
            return
        }
        running = true
        port.writeBytes(ByteArray(32) { 0xC3.toByte() }, 32) // wake bytes
        Thread(::readLoop, "radio-$portName").apply { isDaemon = true }.start()
        _state.value = RadioPipe.State.Connected
    }

    override fun close() {
        // Cleared before the port closes, so the reader's finally block does not report Failed for
        // a deliberate close.
        running = false
        runCatching { port.closePort() }
        _state.value = RadioPipe.State.Closed
    }

    override suspend fun write(toRadio: ByteArray): Boolean {
        val f = frame(toRadio)
        return running && port.writeBytes(f, f.size) == f.size
    }

    /**
     * Returns null only once stopped with nothing queued; an empty array means no frame is waiting
     * yet.
     */
    override suspend fun read(): ByteArray? =
        if (!running && frames.isEmpty()) null else frames.poll() ?: ByteArray(0)

    /** Serial framing: magic 94 C3, big-endian length, then the payload. */
    private fun readLoop() {
        val buf = ByteArray(1024)
        val cur = ByteArrayOutputStream()
        var stage = 0
        var len = 0
        try {
            while (running) {
                val n = port.readBytes(buf, buf.size)
                if (n < 0) break // port closed / unplugged
                for (i in 0 until n) {
                    val b = buf[i].toInt() and 0xFF
                    when (stage) {
                        0 -> if (b == 0x94) stage = 1
                        1 -> when (b) {
                            // A repeated 0x94 keeps the parser armed, so a stray 0x94 just before
                            // the real magic does not cost the frame.
                            0x94 -> stage = 1
                            0xC3 -> stage = 2
                            else -> stage = 0
                        }
                        2 -> { len = b shl 8; stage = 3 }
                        3 -> {
                            // Example: length bytes 01 00 give 256; a length of 0 or one over 512
                            // is dropped and the parser goes back to hunting for the magic.
                            len = len or b
                            if (len == 0 || len > 512) stage = 0
                            else { cur.reset(); stage = 4 }
                        }
                        4 -> {
                            cur.write(b)
                            if (cur.size() == len) {
                                frames.add(cur.toByteArray())
                                _fromNum.tryEmit(Unit)
                                stage = 0
                            }
                        }
                    }
                }
            }
        } finally {
            // running is still true here only when the loop ended by itself, through a read error
            // or an exception, rather than through close().
            if (running) _state.value = RadioPipe.State.Failed("The radio was unplugged.")
            running = false
            runCatching { port.closePort() }
        }
    }

    companion object {
        fun frame(payload: ByteArray): ByteArray = byteArrayOf(
            0x94.toByte(), 0xC3.toByte(),
            (payload.size shr 8).toByte(), payload.size.toByte(),
        ) + payload
    }
}
