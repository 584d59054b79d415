package com.cyletor.desktop

import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach

/** What the location and radio job tests share: the stand-ins they start and stop, and waiting. */
abstract class StandInTest {
    private val stubs = mutableListOf<Process>()
    /** What the stand-ins said after their ready lines. */
    protected val said = CopyOnWriteArrayList<String>()

    /** Shown when a wait runs out. */
    protected abstract fun detail(): Any

    @AfterEach
    fun stopStandIns() = stubs.reversed().forEach { p -> p.descendants().forEach { it.destroy() }; p.destroy(); p.waitFor() }

    protected fun has(tool: String) = System.getenv("PATH").orEmpty().split(':').any { File(it, tool).canExecute() }

    /** Starts a stand-in, waits for the line that says it is ready and keeps what it says after. */
    protected fun stub(ready: String, vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start().also { stubs += it }
        val out = p.inputStream.bufferedReader()
        val line = out.readLine()
        check(line?.startsWith(ready) == true) { "${cmd.joinToString(" ")}: $line" }
        Thread { out.forEachLine { said += it } }.apply { isDaemon = true }.start()
    }

    /** The stand-in Meshtastic node on a USB port, where the app's serial scan finds it. */
    protected fun usbRadio() = stub("mesh-node: serial", "socat", "pty,raw,echo=0,link=/dev/ttyUSB7",
        "EXEC:node stubs/mesh-node.mjs --serial --lat=46.85 --lon=-121.76")

    /** A private system bus where the app looks for it: DBUS_SYSTEM_BUS_ADDRESS, else the standard socket. */
    protected fun systemBus() {
        val address = System.getenv("DBUS_SYSTEM_BUS_ADDRESS") ?: "unix:path=/run/dbus/system_bus_socket"
        val path = address.substringAfter("unix:path=", "").substringBefore(',')
        if (path.isNotEmpty() && runCatching { SocketChannel.open(UnixDomainSocketAddress.of(path)).close() }.isSuccess) return
        if (path.isNotEmpty()) File(path).delete()
        stub("unix:", "dbus-daemon", "--config-file=stubs/system-bus.conf", "--address=$address", "--nofork", "--print-address")
    }

    protected fun <T : Any> waitFor(seconds: Int, what: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "nothing after ${seconds}s: ${detail()} $said" }
            Thread.sleep(250)
        }
    }
}
