package com.cyletor.transport.mesh

import com.cyletor.desktop.SerialRadioPipe
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The radio job over USB: the stand-in node behind a pty, read through the desktop's serial pipe. */
class MeshJobTest {
    @Test
    fun `hears the radio over a serial port and puts it on the group's channel`() = runBlocking {
        val port = File("/tmp/ttyMESH${ProcessHandle.current().pid()}")
        val node = ProcessBuilder(
            "socat", "pty,raw,echo=0,link=$port",
            "EXEC:node stubs/mesh-node.mjs --serial --lat=46.8529 --lon=-121.7604 --every=1",
        ).redirectErrorStream(true).start()
        val said = CopyOnWriteArrayList<String>()
        Thread { node.inputStream.bufferedReader().forEachLine { said += it } }.apply { isDaemon = true }.start()
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            withTimeout(10_000) { while (!port.exists()) delay(100) }
            val link = MeshtasticLink(SerialRadioPipe(port.path), scope, RadioLog())
            link.start()
            withTimeout(20_000) { link.status.first { it == LinkStatus.UP } }
            val own = link.ownPosition.value!!
            assertEquals(46.8529, own.lat, 1e-6)
            assertEquals(-121.7604, own.lon, 1e-6)
            // Two trackers nearby, each with a fix and a battery reading.
            val heard = withTimeout(10_000) { link.heardNodes.first { it.size == 2 } }
            heard.values.forEach { n ->
                val p = n.position!!
                assertTrue(abs(p.lat - 46.8529) < 0.02 && abs(p.lon + 121.7604) < 0.03)
                assertTrue(n.battery!!.level in 5..100)
            }
            link.setUp("TopoKin", ByteArray(32) { 7 }, "Trail Crew" to "Trai")
            withTimeout(10_000) {
                while (said.none { "channel 0 \"TopoKin\" psk 32 bytes" in it } || said.none { "owner \"Trail Crew\" (Trai)" in it }) delay(100)
            }
            link.stop()
        } finally {
            scope.cancel()
            node.destroy()
        }
    }
}
