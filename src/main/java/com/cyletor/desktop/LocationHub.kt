package com.cyletor.desktop

import com.cyletor.model.PositionSource
import com.cyletor.transport.mesh.MeshtasticLink
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns every way the desktop can know where it is, and picks the fix to send
 * on the mesh and to show on the map.
 *
 * Sources are trusted in a fixed order: a plugged-in GPS, the radio's own
 * position, the Starlink dish, and last the computer's own location, which is
 * only an approximation.
 */
class LocationHub(
    private val scope: CoroutineScope,
    /** Called whenever a source or the radio changes. */
    private val changed: () -> Unit,
    private val log: (String) -> Unit,
) {
    /** Every position this computer knows about, and where each came from. */
    data class Fix(
        val source: PositionSource,
        val label: String,
        val lat: Double,
        val lon: Double,
        val altitudeM: Double?,
        /** Accuracy in metres when the source reports one; null when it does not. */
        val accuracyM: Double?,
        val speedMps: Double?,
        val headingDeg: Double?,
        val atMs: Long,
    )

    /** One source as the UI shows it. */
    data class SourceState(
        val source: PositionSource,
        val label: String,
        /** `off`, `searching`, or `fix`. */
        val state: String,
        val detail: String?,
    )

    private val fixes = ConcurrentHashMap<PositionSource, Fix>()

    /**
     * A source can have a state here without a fix, while searching or off.
     */
    private val states = ConcurrentHashMap<PositionSource, SourceState>()

    /** The connected radio, if there is one. */
    @Volatile var radio: MeshtasticLink? = null; private set
    @Volatile var radioLabel: String? = null; private set

    /** How the radio is reached. */
    @Volatile var radioKind: RadioKind? = null; private set
    /** The Bluetooth address, when the radio is reached over Bluetooth. */
    @Volatile var radioAddress: String? = null; private set

    /** Whether the computer's own location is used. Turning it off drops its fix at once. */
    @Volatile var systemEnabled: Boolean = true
        set(v) {
            field = v
            if (!v) {
                states -= PositionSource.SYSTEM
                fixes -= PositionSource.SYSTEM
            }
        }

    /** Whether the Starlink dish is asked for its location. */
    @Volatile var starlinkEnabled: Boolean = false

    /** What the transport says about itself, kept here so the GUI can show it. */
    val radioLog = com.cyletor.transport.mesh.RadioLog()
    /** Why the radio could not be reached, once it cannot; cleared by retrying. */
    @Volatile var radioProblem: String? = null
        private set

    /** This platform's Bluetooth support, made on first use. */
    val bluetooth: Bluetooth by lazy { Bluetooth.forThisOs(log) }

    /** Called when a Bluetooth radio fails and is dropped. */
    @Volatile var onBluetoothGaveUp: () -> Unit = {}

    /** A pairing that is waiting for the user, if there is one. */
    @Volatile private var pinRequest: CompletableDeferred<String?>? = null

    /** Whether the computer is on Starlink right now. */
    @Volatile var onStarlink: Boolean = false; private set

    /** Ports already in use. */
    private val attached = ConcurrentHashMap<String, Any>()
    /** When each port was last probed. */
    private val tried = ConcurrentHashMap<String, Long>()

    private var radioJob: Job? = null

    /** The fix from the most trusted source whose fix is still fresh enough. */
    fun best(now: Long = System.currentTimeMillis()): Fix? =
        TRUST.firstNotNullOfOrNull { s ->
            fixes[s]?.takeIf { now - it.atMs <= MAX_AGE.getValue(s) }
        }

    /**
     * In trust order. Sources with no state are left out.
     */
    fun states(): List<SourceState> = TRUST.mapNotNull { states[it] }

    /**
     * Why this fix must not be put on the mesh, or null when it may be.
     *
     * Only the computer's own location is held back: always while on Starlink,
     * and otherwise unless it is known to be within [SHARE_APPROX_M].
     */
    fun notShareable(f: Fix): String? {
        if (f.source != PositionSource.SYSTEM) return null
        // Holds the fix back even when its reported accuracy is within the limit.
        if (onStarlink) return "On Starlink the computer's location can be far off, so it isn't shared."
        val acc = f.accuracyM
        // Needs a known accuracy. A missing accuracy is never shared.
        if (acc != null && acc <= SHARE_APPROX_M) return null
        // Whole units, truncated: 2600 m reads "2 km" and 800 m reads "800 m".
        val how = acc?.let { a ->
            if (a >= 1000) "${(a / 1000).toInt()} km" else "${a.toInt()} m"
        } ?: "an unknown distance"
        return "The computer's location is only good to $how, so it isn't shared (it needs to be within ${SHARE_APPROX_M.toInt()} m)."
    }

    private fun put(f: Fix) {
        // Replaces the source's earlier fix, and its state becomes "fix" with the accuracy, if
        // any.
        fixes[f.source] = f
        states[f.source] = SourceState(
            f.source, f.label, "fix", f.accuracyM?.let { "±${it.toInt()} m" },
        )
        changed()
    }

    private fun state(src: PositionSource, label: String, state: String, detail: String? = null) {
        states[src] = SourceState(src, label, state, detail)
        changed()
    }

    fun start() {
        scope.launch { usbLoop() }
        scope.launch { systemLoop() }
        scope.launch { starlinkLoop() }
        scope.launch {
            // Checks every two minutes whether the computer is on Starlink.
            while (true) {
                // changed is only called when the answer flips.
                val was = onStarlink
                onStarlink = Starlink.reachable()
                if (was != onStarlink) changed()
                kotlinx.coroutines.delay(120_000L)
            }
        }
    }

    // ---- USB: a GPS serial port, or a radio ----

    private suspend fun usbLoop() {
        while (true) {
            val ports = SerialProbe.ports()
            val now = System.currentTimeMillis()
            for (p in ports) {
                val name = p.systemPortName
                if (attached.containsKey(name)) continue
                // A port is not probed again within a minute of its last try.
                if (now - (tried[name] ?: 0L) < RETRY_PORT_MS) continue
                // Recorded before probing, so a port that fails or matches nothing is tried again
                // only after RETRY_PORT_MS, not on every scan.
                tried[name] = now
                // A probe that throws or finds nothing skips the port until its retry time.
                val found = runCatching { SerialProbe.probe(p) }.getOrNull() ?: continue
                log("usb: ${found.kind} on $name (${found.label})")
                when (found.kind) {
                    SerialProbe.Kind.GPS -> attachGps(found)
                    SerialProbe.Kind.RADIO -> attachRadio(found)
                }
            }
            kotlinx.coroutines.delay(SCAN_MS)
        }
    }

    private fun attachGps(found: SerialProbe.Found) {
        state(PositionSource.USB_GPS, found.label, "searching", "Waiting for a fix…")
        val gps = SerialGps(
            found.port, found.baud,
            onFix = { f ->
                put(Fix(PositionSource.USB_GPS, found.label, f.lat, f.lon,
                    f.altitudeM, f.accuracyM, f.speedMps, f.courseDeg, f.atMs))
            },
            onGone = {
                // Unplugged: forget the port so a replug is found and re-read.
                attached -= found.port
                tried -= found.port
                states -= PositionSource.USB_GPS
                changed()
            },
        )
        // Recorded before start so a close reported during start finds the entry to remove.
        attached[found.port] = gps
        gps.start()
    }

    private fun attachRadio(found: SerialProbe.Found) {
        // One radio at a time.
        if (radio != null) return
        // Only recorded once this port becomes the radio. A second radio port is refused and
        // probed again after a minute.
        attached[found.port] = found
        attachRadio(SerialRadioPipe(found.port), found.label, RadioKind.USB) {
            // Forgetting the port and its last try lets a replugged radio be probed on the next
            // scan.
            attached -= found.port
            tried -= found.port
        }
    }

    /**
     * Anything that can be this transport, by USB or by Bluetooth. The wire
     * protocol does not care how the bytes arrive.
     */
    private fun attachRadio(
        pipe: com.cyletor.transport.mesh.RadioPipe,
        label: String,
        kind: RadioKind,
        address: String? = null,
        /** Called when this exact pipe gives up, so only its owner releases it. */
        onGone: (com.cyletor.transport.mesh.RadioPipe.State.Failed) -> Unit,
    ) {
        val link = MeshtasticLink(pipe, scope, log = radioLog)
        radio = link
        radioLabel = label
        radioKind = kind
        radioAddress = address
        state(PositionSource.MESHTASTIC, label, "searching", "Connecting…")
        link.start()
        // The collectors are children of this job, so cancelling it stops them too.
        radioJob = scope.launch {
            launch { link.status.collect { changed() } }
            launch {
                // A radio time of zero or less means it gave none, so the time of receipt is used.
                link.ownPosition.collectLatest { p ->
                    if (p != null) put(Fix(
                        PositionSource.MESHTASTIC, label, p.lat, p.lon,
                        p.altitudeM?.toDouble(), null, null, null,
                        if (p.timeSec > 0) p.timeSec * 1000 else System.currentTimeMillis(),
                    ))
                }
            }
            // Runs inside radioJob, so detachRadio here cancels the job that is running this
            // handler. That is why detachRadio cancels last. onGone runs first so the owner can
            // release its port or record the failure before the radio state is cleared.
            pipe.state.collectLatest { s ->
                if (s is com.cyletor.transport.mesh.RadioPipe.State.Failed) {
                    log("radio: ${s.why}")
                    onGone(s)
                    detachRadio()
                }
            }
        }
    }

    internal fun detachRadio() {
        // Taken before radioJob is cleared, because the job is only cancelled at the very end.
        val job = radioJob
        radio?.stop()
        radio = null
        radioLabel = null
        radioKind = null
        radioAddress = null
        radioJob = null
        // A pairing still waiting has nothing behind it any more.
        pinRequest?.complete(null)
        // Drop the radio's source and its last fix.
        states -= PositionSource.MESHTASTIC
        fixes -= PositionSource.MESHTASTIC
        changed()
        // Cancelled last: this may be running inside that job's own handler.
        job?.cancel()
    }

    // ---- Bluetooth: an Android node, or anything serving the Meshtastic service ----

    suspend fun scanBluetooth(seconds: Int = 8) = bluetooth.scan(seconds)

    /**
     * Connect to a node found by scanning. Stops an earlier Bluetooth connection
     * first, so picking another node is just another pick.
     *
     * A node already on USB wins; say so instead of silently ignoring the radio.
     */
    fun connectBluetooth(address: String, name: String) {
        // Throws IllegalStateException and leaves the USB radio attached.
        if (radioKind == RadioKind.USB) error(
            "A radio is plugged in by USB. Unplug it to use one over Bluetooth."
        )
        // Detaching cancels the old pipe's watcher. Its later failure cannot call onGone or detach
        // the new radio.
        if (radio != null) detachRadio()
        // Clears the reason an earlier radio gave up.
        radioProblem = null
        radioLog.add("Using $name over Bluetooth")
        attachRadio(
            bluetooth.pipe(address, scope, radioLog, ::askPin),
            name, RadioKind.BLUETOOTH, address,
        ) { failed ->
            radioProblem = failed.why
            // Runs after radioProblem is set, so the handler can read the reason.
            onBluetoothGaveUp()
        }
    }

    /**
     * Let go of the node. A Bluetooth one is only forgotten when asked, because it
     * has to be paired again to come back.
     */
    suspend fun disconnectBluetooth(forget: Boolean) {
        // Null when there is no radio or it is on USB, so a USB radio is never detached here.
        val address = radioAddress.takeIf { radioKind == RadioKind.BLUETOOTH }
        if (address != null) detachRadio()
        radioProblem = null
        // A failure to unpair is ignored; the radio is already detached.
        if (forget && address != null) runCatching { bluetooth.forget(address) }
        changed()
    }

    /**
     * Ask the user for the node's pairing PIN. The connection waits until
     * [answerPin] is called, or gives up after two minutes.
     */
    private suspend fun askPin(): String? {
        val d = CompletableDeferred<String?>()
        pinRequest = d
        changed()
        // withTimeoutOrNull gives null after two minutes, which abandons the pairing just as
        // answerPin(null) does.
        return try {
            kotlinx.coroutines.withTimeoutOrNull(120_000L) { d.await() }
        } finally {
            // Only clears the request if it is still this one, so a newer pairing's request is not
            // wiped out.
            if (pinRequest === d) pinRequest = null
            changed()
        }
    }

    /** What the screen returned. Null abandons the connection. */
    fun answerPin(pin: String?) {
        // With no pairing waiting, the answer is dropped.
        val d = pinRequest ?: return
        val text = pin?.trim()
        // A blank or all-space PIN counts as null and abandons the pairing.
        d.complete(text?.takeIf(String::isNotEmpty))
    }

    /** Which kind of connection, for deciding how to let go of it. */
    enum class RadioKind { USB, BLUETOOTH }

    // ---- System location: the fallback on a laptop ----

    private suspend fun systemLoop() {
        while (true) {
            if (!systemEnabled) {
                // Dropping the fix too means best() stops using it within about five seconds of
                // disabling; the screen hears of it when something was still there.
                val hadState = states.remove(PositionSource.SYSTEM) != null
                if (fixes.remove(PositionSource.SYSTEM) != null || hadState) changed()
                kotlinx.coroutines.delay(5_000)
                continue
            }
            val label = if (AppDirs.isWindows) "Windows location" else "Ubuntu location"
            state(PositionSource.SYSTEM, label, "searching", "Asking the computer…")
            try {
                SystemLocation.run(label) { lat, lon, acc, _ ->
                    // The helper keeps asking until it is told to stop by this.
                    if (!systemEnabled) error("$label is off.")
                    put(Fix(PositionSource.SYSTEM, label, lat, lon, null, acc, null, null,
                        System.currentTimeMillis()))
                }
            } catch (e: Throwable) {
                // The message is shown as the detail; the source is asked again after a minute.
                state(PositionSource.SYSTEM, label, "off", e.message)
            }
            kotlinx.coroutines.delay(60_000)
        }
    }

    // ---- Starlink: the dish, as a position source ----

    private suspend fun starlinkLoop() {
        while (true) {
            if (!starlinkEnabled) {
                val hadState = states.remove(PositionSource.STARLINK) != null
                if (fixes.remove(PositionSource.STARLINK) != null || hadState) changed()
                kotlinx.coroutines.delay(5_000)
                continue
            }
            // Any error is treated as no answer from the dish.
            val f = runCatching { Starlink.location() }.getOrNull()
            if (f != null) {
                put(Fix(PositionSource.STARLINK, "Starlink", f.lat, f.lon, f.altitudeM,
                    f.sigmaM, null, null, System.currentTimeMillis()))
            } else {
                state(PositionSource.STARLINK, "Starlink", "off",
                    "No answer from the dish. In the Starlink app turn on Starlink location " +
                    "› Allow access on local network.")
            }
            kotlinx.coroutines.delay(30_000)
        }
    }

    /** The state of every source as JSON, for the control page. */
    fun json(now: Long = System.currentTimeMillis()): JSONObject {
        // Computed once, so the fix and its notShared reason agree on the same moment.
        val best = best(now)
        return JSONObject().apply {
            put("fix", best?.let {
                JSONObject()
                    .put("source", it.source.name.lowercase())
                    .put("label", it.label)
                    .put("lat", it.lat)
                    .put("lon", it.lon)
                    .put("alt", it.altitudeM ?: JSONObject.NULL)
                    .put("acc", it.accuracyM ?: JSONObject.NULL)
                    .put("at", it.atMs)
                    // The computer's own location is only an approximation.
                    .put("approximate", it.source == PositionSource.SYSTEM)
                    .put("notShared", notShareable(it) ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
            put("sources", JSONArray().apply {
                for (s in states()) put(
                    JSONObject()
                        .put("source", s.source.name.lowercase())
                        .put("label", s.label)
                        .put("state", s.state)
                        .put("detail", s.detail ?: JSONObject.NULL)
                )
            })
            // Null when no radio is attached. radioProblem stays outside it so a failure reason
            // outlives the detach.
            put("radio", radio?.let {
                JSONObject()
                    .put("label", radioLabel)
                    .put("status", it.status.value.name.lowercase())
                    .put("kind", radioKind?.name?.lowercase())
                    .put("address", radioAddress ?: JSONObject.NULL)
                    // A pairing is waiting for the PIN.
                    .put("pin", pinRequest != null)
                    .put("problem", it.problem.value ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
            put("radioProblem", radioProblem ?: JSONObject.NULL)
            put("starlink", starlinkEnabled)
            put("system", systemEnabled)
        }
    }

    companion object {
        /**
         * The most trusted source with a fix wins, even if a less trusted one's
         * is fresher.
         */
        val TRUST = listOf(
            PositionSource.USB_GPS, PositionSource.MESHTASTIC,
            PositionSource.STARLINK, PositionSource.SYSTEM,
        )

        /** How long each source's fix is worth holding before it stops counting. */
        val MAX_AGE = mapOf(
            PositionSource.USB_GPS to 30_000L,
            PositionSource.MESHTASTIC to 15 * 60_000L,
            PositionSource.STARLINK to 2 * 60_000L,
            PositionSource.SYSTEM to 10 * 60_000L,
        )

        /** The least accurate system location, in metres, the mesh will carry. */
        const val SHARE_APPROX_M = 250.0

        /**
         * How often serial ports are listed.
         */
        const val SCAN_MS = 10_000L
        /**
         * The least time between two probes of the same port.
         */
        const val RETRY_PORT_MS = 60_000L
    }
}
