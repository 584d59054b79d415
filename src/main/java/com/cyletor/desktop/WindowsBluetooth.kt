package com.cyletor.desktop

import com.cyletor.transport.mesh.RadioLog
import com.cyletor.transport.mesh.RadioPipe
import java.io.BufferedWriter
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bluetooth (LE) for Windows through a helper process (topokin-ble.exe) that takes newline
 * commands on stdin and answers on stdout.
 *
 *  • the helper starts only when a command is sent — merely constructing this never starts it;
 *  • requests to a radio are serialized: one op at a time, each waiting a bounded time for its
 *    answer;
 *  • a `pin?` from the helper is answered with the PIN the user types.
 */
class WindowsBluetooth(private val log: (String) -> Unit) : Bluetooth {

    private val lock = Any()
    private var process: Process? = null
    private var stdin: BufferedWriter? = null
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    /** Where the helper lives: the `topokin.bleHelper` property, else next to the app or one
     *  directory up. */
    private fun helper(): File {
        System.getProperty("topokin.bleHelper")?.let { return File(it) }
        val here = File(WindowsBluetooth::class.java.protectionDomain.codeSource.location.toURI())
        // The code source is either the app's jar file or a classes directory.
        val dir = if (here.isFile) here.parentFile else here
        listOf(dir, dir.parentFile)
            .map { File(it, "topokin-ble.exe") }
            .firstOrNull { it.isFile }?.let { return it }
        error("Bluetooth radios need topokin-ble.exe next to the app, and it's missing. " +
            "Reinstall TopoKin.")
    }

    /** Write one command line, starting the helper first if it isn't running. */
    private fun send(line: String) = synchronized(lock) {
        val p = process
        if (p == null || !p.isAlive) start()
        runCatching {
            // Without the flush the helper would not see the line. Any write error is reported as
            // the helper having stopped.
            stdin!!.apply { write(line); newLine(); flush() }
        }.getOrElse { throw IllegalStateException("The Bluetooth helper stopped") }
    }

    private fun start() {
        val p = ProcessBuilder(helper().absolutePath)
            .redirectErrorStream(false)
            .start()
        process = p
        stdin = p.outputStream.bufferedWriter()
        Thread({
            p.inputStream.bufferedReader().forEachLine { line ->
                listeners.forEach { runCatching { it(line) } }
            }
            // The pipe died — the process exited. Telling the listeners beats leaving a pipe
            // stuck in Connecting forever waiting on an answer that can't come.
            listeners.forEach { runCatching { it("gone") } }
        }, "ble-helper").apply { isDaemon = true }.start()
        Thread({
            // Stderr is drained on its own thread so a full error pipe can't stall the helper.
            p.errorStream.bufferedReader().forEachLine { log("ble: $it") }
        }, "ble-helper-err").apply { isDaemon = true }.start()
    }

    override suspend fun scan(seconds: Int): List<Bluetooth.Found> {
        val found = mutableMapOf<String, Bluetooth.Found>()
        val done = CompletableDeferred<Unit>()
        val l: (String) -> Unit = { line ->
            when {
                line.startsWith("found ") -> {
                    val p = line.split(' ', limit = 4)
                    // Name travels last so it may contain spaces; "found" with no name is still
                    // a radio — show it under a generic name rather than dropping it.
                    if (p.size >= 3) synchronized(found) {
                        // Results are keyed by address, so repeated reports of one radio keep only
                        // the latest.
                        found[p[1]] = Bluetooth.Found(
                            p[1], p.getOrNull(3).orEmpty().ifBlank { "Meshtastic radio" },
                            p[2].toIntOrNull(),
                        )
                    }
                }
                // "gone" ends the scan early because the helper has exited.
                line == "scan end" || line == "gone" -> done.complete(Unit)
                line.startsWith("log ") -> log("ble: ${line.substring(4)}")
            }
        }
        listeners.add(l)
        try {
            send("scan $seconds")
            // Guard against never hearing "scan end" from the helper.
            withTimeoutOrNull(seconds * 1000L + 10_000) { done.await() }
        } finally {
            listeners.remove(l)
        }
        // Radios with no signal strength sort as -200 and come after those that report one.
        return synchronized(found) { found.values.sortedByDescending { it.rssi ?: -200 } }
    }

    /** Ask the helper to unpair the radio. */
    override suspend fun forget(address: String) {
        send("forget $address")
    }

    override fun pipe(
        address: String, scope: CoroutineScope, log: RadioLog, askPin: suspend () -> String?,
    ): RadioPipe = Pipe(address, scope, log, askPin)

    private inner class Pipe(
        private val address: String,
        private val scope: CoroutineScope,
        val radioLog: RadioLog,
        val askPin: suspend () -> String?,
    ) : RadioPipe {
        private val _state = MutableStateFlow<RadioPipe.State>(RadioPipe.State.Closed)
        override val state: StateFlow<RadioPipe.State> = _state.asStateFlow()
        // tryEmit runs on the reader thread and never suspends; up to 64 unread notifications are
        // kept, and further ones are dropped.
        private val _fromNum = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
        override val fromNum: SharedFlow<Unit> = _fromNum.asSharedFlow()

        // Read from the helper's reader thread through heard().
        @Volatile private var wanted = false
        private var failures = 0
        private var retry: kotlinx.coroutines.Job? = null

        // The helper serves one request at a time; a second op issued before the first resolves
        // would hand its line to the wrong caller.
        private val ops = Mutex()
        // Set by op() in a coroutine and completed from the helper's reader thread.
        @Volatile private var answer: CompletableDeferred<String>? = null

        private val listener: (String) -> Unit = { line -> heard(line) }

        override fun open() {
            // A second open() must not add the listener twice.
            if (wanted) return
            wanted = true
            listeners.add(listener)
            connect()
        }

        override fun close() {
            wanted = false
            retry?.cancel()
            listeners.remove(listener)
            // Releases an op that is waiting, so it returns "err closed" at once instead of
            // running out its timeout.
            answer?.complete("err closed")
            // The helper may be gone or unable to start; close must still end in Closed.
            runCatching { send("disconnect") }
            _state.value = RadioPipe.State.Closed
        }

        fun connect() {
            if (!wanted) return
            _state.value = RadioPipe.State.Connecting
            radioLog.add("Connecting to the radio over Bluetooth…")
            // send() may start the helper process; failing to do that is a setup problem to
            // show, not a crash.
            runCatching { send("connect $address") }.onFailure {
                fail(it.message ?: "Bluetooth isn't available")
            }
        }

        private fun fail(why: String) {
            wanted = false
            retry?.cancel()
            listeners.remove(listener)
            radioLog.add(why)
            _state.value = RadioPipe.State.Failed(why)
        }

        private fun tryAgain(why: String) {
            if (!wanted) return
            radioLog.add(why)
            _state.value = RadioPipe.State.Connecting
            retry?.cancel()
            // Post-increment: the first retry waits backoffMs(0), and a "connected" resets the
            // count.
            val wait = Bluetooth.backoffMs(failures++)
            radioLog.add("Trying again in ${wait / 1000} s")
            retry = scope.launch { delay(wait); connect() }
        }

        private fun heard(line: String) {
            val verb = line.substringBefore(' ')
            // A bare verb such as "gone" gives an empty rest.
            val rest = line.substringAfter(' ', "")
            when (verb) {
                "log" -> radioLog.add(rest)
                "fromnum" -> _fromNum.tryEmit(Unit)
                "state" -> when (rest.substringBefore(' ')) {
                    "pairing" -> radioLog.add("Pairing with the radio…")
                    "connecting" ->
                        if (wanted && _state.value == RadioPipe.State.Connected) {
                            // The link dropped while connected: wait for it to come back and
                            // release whoever is waiting on an answer.
                            radioLog.add("Bluetooth link dropped; waiting for the radio to come back")
                            answer?.complete("err dropped")
                            _state.value = RadioPipe.State.Connecting
                        }
                    "connected" -> {
                        failures = 0
                        radioLog.add("Bluetooth connected")
                        // A connect that finishes after close() leaves the pipe Closed.
                        if (wanted) _state.value = RadioPipe.State.Connected
                    }
                }
                "pin?" -> scope.launch {
                    radioLog.add("Windows wants the PIN from the radio's screen")
                    val pin = askPin()
                    // Only the digits go to the helper; no PIN sends an empty one.
                    runCatching { send("pin ${pin?.filter { it.isDigit() }.orEmpty()}") }
                }
                "failed" -> tryAgain(rest)
                "failed!" -> fail(rest)
                "gone" -> {
                    answer?.complete("err gone")
                    // The next connect() goes through send(), which starts a fresh helper.
                    if (wanted) tryAgain("The Bluetooth helper stopped")
                }
                "ok", "err", "data" -> answer?.complete(line)
            }
        }

        /** One request/response round trip, one at a time. Null if the pipe isn't connected,
         *  the send failed, or no answer came within [OP_TIMEOUT_MS]. */
        private suspend fun op(cmd: String): String? = ops.withLock {
            // Checked under the lock, so an op issued while not connected returns null without
            // sending.
            if (_state.value != RadioPipe.State.Connected) return null
            val a = CompletableDeferred<String>()
            answer = a
            try {
                if (runCatching { send(cmd) }.isFailure) return null
                withTimeoutOrNull(OP_TIMEOUT_MS) { a.await() }.also {
                    if (it == null) radioLog.add(
                        "The radio didn't answer a Bluetooth request within ${OP_TIMEOUT_MS / 1000} s"
                    )
                }
            } finally {
                // Cleared on every exit, so an answer that arrives after a timeout finds no waiter
                // and is dropped.
                answer = null
            }
        }

        override suspend fun write(toRadio: ByteArray): Boolean {
            val a = op("write ${hex(toRadio)}") ?: return false
            // Any answer but "ok", including "data …", counts as a failed write.
            if (a != "ok") radioLog.add("Writing to the radio failed (${a.removePrefix("err ")})")
            return a == "ok"
        }

        override suspend fun read(): ByteArray? {
            val a = op("read") ?: return null
            if (!a.startsWith("data ")) {
                radioLog.add("Reading from the radio failed (${a.removePrefix("err ")})")
                return null
            }
            val h = a.substring(5)
            // The helper sends "-" for a zero-byte read, since "data " with nothing after it would
            // leave no field to parse.
            return if (h == "-") ByteArray(0) else unhex(h)
        }
    }

    private companion object {
        // How long an op waits for the helper's answer.
        const val OP_TIMEOUT_MS = 8_000L
    }

}
