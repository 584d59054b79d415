package com.cyletor

import java.io.File

/** Runs stubs/relay.js on a free port of this machine until closed. */
class StubRelay(val dir: File = kotlin.io.path.createTempDirectory("relay").toFile()) : AutoCloseable {
    private val process: Process = ProcessBuilder("node", "stubs/relay.js")
        .apply { environment()["PORT"] = "0"; environment()["RELAY_DIR"] = dir.path }
        .redirectErrorStream(true).start()
    val port: Int

    init {
        val lines = process.inputStream.bufferedReader()
        val first = lines.readLine() ?: error("the stand-in relay did not start")
        port = first.substringAfterLast(' ').toInt()
        // Keep draining its output so it never blocks on a full pipe.
        Thread { lines.forEachLine { } }.apply { isDaemon = true }.start()
    }

    val ws get() = "ws://127.0.0.1:$port"
    val http get() = "http://127.0.0.1:$port"

    override fun close() { process.destroy(); process.waitFor() }
}
