/*
 * Talks to the Linux Bluetooth daemon over the system D-Bus. One shared connection, opened lazily
 * by bus(), carries every call, and the same connection exports an Agent that the daemon calls
 * back into during pairing. Each Pipe holds one wanted link to a radio: open() subscribes to
 * property-change signals and launches connect(), which finds the adapter, discovers, pairs,
 * connects, waits for services and looks up three GATT characteristics by UUID. Link drops and
 * most connect failures go through tryAgain() with growing backoff, while fail() stops retrying.
 * Reads and writes pass through op(), which serialises them and runs them only while Connected.
 */
package com.cyletor.desktop

import com.cyletor.transport.mesh.RadioLog
import com.cyletor.transport.mesh.RadioPipe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.freedesktop.dbus.DBusAsyncReply
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.DBusSigHandler
import org.freedesktop.dbus.interfaces.ObjectManager
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt16
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import kotlin.jvm.JvmSuppressWildcards

/**
 * The Linux [Bluetooth], as a client of BlueZ, the system Bluetooth service, over its
 * D-Bus API.
 *
 * Besides driving the radio as a central ([Pipe]), we sit on the bus as BlueZ's pairing
 * agent ([Agent]), so the PIN can be asked for while pairing.
 */
internal class BlueZ(private val log: (String) -> Unit) : Bluetooth {
    /**
     * One agent serves every pipe and is exported on each newly built connection; which device it
     * answers for depends on the askPin and pairing fields that connect() sets.
     */
    private val agent = Agent()
    /**
     * Read and replaced only inside bus(), under the lock on this object.
     */
    @Volatile private var bus: DBusConnection? = null

    /** Lazily opened, and reopened once it's no longer connected. Also registers our pairing agent. */
    fun bus(): DBusConnection = synchronized(this) {
        // A cached connection that is still up is returned as is; a dropped one falls through, and
        // a fresh connection replaces it with the agent exported and registered again.
        bus?.takeIf { it.isConnected }?.let { return it }
        val built = try {
            DBusConnectionBuilder.forSystemBus().build()
        } catch (e: Throwable) {
            throw IllegalStateException("Can't reach the system's Bluetooth service (BlueZ): ${e.message}")
        }
        // A failed agent registration is only logged; the connection is still stored and returned,
        // so the rest of the bus stays usable.
        runCatching {
            built.exportObject(AGENT_PATH, agent)
            // The agent is exported before it is registered, so the path handed to the daemon
            // already has an object behind it.
            built.getRemoteObject(BLUEZ, "/org/bluez", AgentManager1::class.java)
                .RegisterAgent(DBusPath(AGENT_PATH), "KeyboardDisplay")
        }.onFailure { log("ble: couldn't register the pairing agent: ${it.message}") }
        bus = built
        return built
    }

    /**
     * Returns the daemon's whole object tree, mapping object path to interface name to property
     * map; adapterPath(), connect() and the discovery loop all search it.
     */
    fun objects() = bus()
        .getRemoteObject(BLUEZ, "/", ObjectManager::class.java)
        .GetManagedObjects()

    /**
     * The bluetooth daemon's path of the computer's adapter; fails when the computer has
     * no adapter, or it's switched off.
     */
    fun adapterPath(): String =
        objects().entries.firstOrNull { ADAPTER in it.value }?.let { (path, ifaces) ->
            val powered = ifaces.getValue(ADAPTER)["Powered"]?.value
            // The first object exposing the adapter interface is used, and a Powered value that is
            // missing or anything but true fails this check.
            check(powered == true) { "Bluetooth is off. Turn it on in Settings › Bluetooth." }
            path.path
        } ?: error("This computer has no Bluetooth adapter.")

    /**
     * Builds the device object path from the adapter path and the address, e.g. /org/bluez/hci0
     * and aa:bb:cc:dd:ee:ff give /org/bluez/hci0/dev_AA_BB_CC_DD_EE_FF.
     */
    private fun devicePath(adapter: String, address: String): String =
        "$adapter/dev_" + address.uppercase().replace(':', '_')

    /**
     * A Properties proxy for any daemon object; connect() uses it to Get and Set the device's
     * properties.
     */
    fun props(path: String) = bus().getRemoteObject(BLUEZ, path, Properties::class.java)

    override suspend fun scan(seconds: Int) = withContext(Dispatchers.IO) { scanDevices(seconds) }

    /**
     * Errors from removing the device are swallowed, but a missing or switched-off adapter still
     * throws from adapterPath().
     */
    override suspend fun forget(address: String): Unit = withContext(Dispatchers.IO) {
        val adapter = adapterPath()
        runCatching {
            bus().getRemoteObject(BLUEZ, adapter, Adapter1::class.java)
                .RemoveDevice(DBusPath(devicePath(adapter, address)))
        }
    }

    override fun pipe(
        address: String,
        scope: CoroutineScope,
        log: RadioLog,
        askPin: suspend () -> String?,
    ): RadioPipe = Pipe(address, scope, log, askPin)

    // --- The radio, driven directly --------------------------------------------------------

    /**
     * One wanted connection to one radio. [wanted] is the manager's intent; it's that,
     * not the link's state, that decides whether we reconnect.
     */
    inner class Pipe(
        private val address: String,
        private val scope: CoroutineScope,
        val radioLog: RadioLog,
        private val askPin: suspend () -> String?,
    ) : RadioPipe {
        // Moves from Closed to Connecting to Connected, or to Failed; close() always leaves it at
        // Closed.
        private val _state = MutableStateFlow<RadioPipe.State>(RadioPipe.State.Closed)
        override val state: StateFlow<RadioPipe.State> = _state.asStateFlow()
        // tryEmit from the signal callback never suspends, and with 64 extra buffer slots ticks
        // are dropped only when subscribers fall that far behind.
        private val _fromNum = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
        override val fromNum: SharedFlow<Unit> = _fromNum.asSharedFlow()

        // Cleared by close() and fail(); connect() and tryAgain() check it, so a closed or failed
        // pipe stops retrying.
        @Volatile private var wanted = false
        // Counts consecutive failed attempts for the backoff and is reset to zero after a complete
        // connect.
        private var failures = 0
        private var job: Job? = null
        // Serialises read and write, so one characteristic call runs at a time.
        private val ops = Mutex()

        // These paths and proxies are written by connect() on an IO thread and read by the signal
        // handler and op(), hence volatile.
        @Volatile private var devPath: String? = null
        @Volatile private var toRadio: GattCharacteristic1? = null
        @Volatile private var fromRadio: GattCharacteristic1? = null
        @Volatile private var fromNumPath: String? = null

        // Runs for every PropertiesChanged signal on the bus, so it filters by object path. A
        // Value change on the FromNum characteristic means the radio has data, and Connected
        // turning false on the device while the state is Connected starts a reconnect.
        private val signals = DBusSigHandler<Properties.PropertiesChanged> { s ->
            val changed = s.propertiesChanged
            if (s.path == fromNumPath && "Value" in changed) {
                _fromNum.tryEmit(Unit)
            } else if (s.path == devPath) {
                val up = changed["Connected"]?.value as? Boolean
                if (up == false && _state.value == RadioPipe.State.Connected) {
                    radioLog.add("Bluetooth link dropped; waiting for the radio to come back")
                    // Drops the characteristic proxies before retrying; passing null means
                    // tryAgain() logs only its wait.
                    lost()
                    tryAgain(null)
                }
            }
        }

        override fun open() {
            // A second open() while still wanted returns at once, without adding a handler or a
            // job.
            if (wanted) return
            wanted = true
            // The handler is added before connect() starts, so changes during the attempt are
            // observed.
            runCatching { bus().addSigHandler(Properties.PropertiesChanged::class.java, signals) }
            job = scope.launch(Dispatchers.IO) { connect() }
        }

        // Clears the wish first, so a running or scheduled attempt stops at its next wanted check.
        // It then disconnects the device if one was found and always ends at Closed.
        override fun close() {
            wanted = false
            job?.cancel()
            runCatching { bus().removeSigHandler(Properties.PropertiesChanged::class.java, signals) }
            devPath?.let {
                runCatching { bus().getRemoteObject(BLUEZ, it, Device1::class.java).Disconnect() }
            }
            lost()
            _state.value = RadioPipe.State.Closed
        }

        private fun lost() {
            toRadio = null; fromRadio = null; fromNumPath = null
        }

        // Clearing wanted turns tryAgain() into a no-op and leaves the state at Failed until
        // open() is called again.
        private fun fail(why: String) {
            wanted = false
            radioLog.add(why)
            _state.value = RadioPipe.State.Failed(why)
        }

        private fun tryAgain(why: String?) {
            if (!wanted) return
            why?.let { radioLog.add(it) }
            _state.value = RadioPipe.State.Connecting
            // The failure count is read, then incremented. The log shows whole seconds, so a 2500
            // ms wait reads as 2 s.
            val wait = Bluetooth.backoffMs(failures++)
            radioLog.add("Trying again in ${wait / 1000} s")
            job = scope.launch(Dispatchers.IO) {
                delay(wait)
                connect()
            }
        }

        /** Find, pair and connect, or say what went wrong and either try again later or give up. */
        private suspend fun connect() {
            // Returns early when the pipe was closed during a backoff delay.
            if (!wanted) return
            _state.value = RadioPipe.State.Connecting
            radioLog.add("Connecting to the radio over Bluetooth…")

            // A missing or switched-off adapter is retried rather than treated as final.
            val adapter = try {
                adapterPath()
            } catch (e: Throwable) {
                return tryAgain(e.message)
            }
            val path = devicePath(adapter, address)
            // Stored early so the signal handler can match this device even before it is
            // connected.
            devPath = path

            // A device the daemon doesn't know yet needs a discovery to appear.
            if (objects().keys.none { it.path == path }) {
                // Discovery runs for at most 15 s, polling the object tree every 500 ms, and is
                // stopped whether or not the device appeared; start and stop errors are ignored.
                val a = bus().getRemoteObject(BLUEZ, adapter, Adapter1::class.java)
                runCatching { a.StartDiscovery() }
                val seen = withTimeoutOrNull(15_000) {
                    while (objects().keys.none { it.path == path }) delay(500)
                    true
                } ?: false
                runCatching { a.StopDiscovery() }
                if (!seen) {
                    return tryAgain("Can't find the radio. Is it on and nearby (and not connected to a phone)?")
                }
            }

            val device = bus().getRemoteObject(BLUEZ, path, Device1::class.java)
            val props = props(path)
            // Anything but the boolean true, including a missing value, counts as unpaired.
            if (props.Get<Any>(DEVICE, "Paired") != true) {
                radioLog.add("Pairing with the radio…")
                // The agent answers only for this path and only while askPin is set; the finally
                // below clears both however pairing ends.
                agent.pairing = path
                agent.askPin = askPin
                try {
                    // Pair is sent asynchronously and polled every 500 ms, so a wait of up to 150
                    // s for the user's PIN doesn't block on a synchronous call.
                    val reply: DBusAsyncReply<*> = bus().callMethodAsync(device, "Pair")
                    val done = withTimeoutOrNull(150_000) {
                        while (!reply.call.hasReply()) delay(500)
                        true
                    } ?: false
                    // The daemon answers a failed pairing with an error reply.
                    val failed = if (done) reply.call.reply as? org.freedesktop.dbus.messages.Error else null
                    // When a reply arrived and it is not an error, neither branch matches and
                    // pairing counts as done.
                    when {
                        !done -> {
                            runCatching { device.CancelPairing() }
                            return fail("Pairing timed out.")
                        }
                        failed != null -> {
                            runCatching { device.CancelPairing() }
                            val m = "${failed.name}: ${failed.exception.message}"
                            // A wrong PIN or a cancelled prompt won't get better by retrying;
                            // anything else might.
                            val user = m.contains("AuthenticationFailed") || m.contains("Rejected") ||
                                m.contains("Canceled") || m.contains("cancelled", ignoreCase = true)
                            // An error name such as org.bluez.Error.AuthenticationFailed matches
                            // and gives up for good, while an unmatched one such as a connection
                            // error is retried.
                            return if (user) fail("Pairing failed. Check the PIN on the radio's screen (123456 on radios without a screen) and try again.")
                            else tryAgain("Pairing didn't work ($m)")
                        }
                    }
                } finally {
                    agent.askPin = null
                    agent.pairing = null
                }
                radioLog.add("Paired with the radio")
            }
            // Marking the device trusted is best effort; failures are ignored.
            runCatching { props.Set(DEVICE, "Trusted", true) }

            try {
                // Connect is skipped when the link is already up.
                if (props.Get<Any>(DEVICE, "Connected") != true) device.Connect()
            } catch (e: Exception) {
                return tryAgain("Couldn't connect to the radio (${e.message}). Is it on and nearby?")
            }

            // Polls a fresh Properties proxy every 500 ms, for up to 20 s, until the GATT services
            // are resolved.
            val resolved = withTimeoutOrNull(20_000) {
                while (props(path).Get<Any>(DEVICE, "ServicesResolved") != true) delay(500)
                true
            } ?: false
            if (!resolved) {
                return tryAgain("The radio connected but didn't show its services.")
            }
            // Maps each lowercased characteristic UUID under this device to its object path; the
            // trailing slash leaves out the device object itself, and if two share a UUID the
            // later entry wins.
            val chars = objects()
                .filter { (p, ifaces) -> p.path.startsWith("$path/") && CHAR in ifaces }
                .mapNotNull { (p, ifaces) ->
                    (ifaces.getValue(CHAR)["UUID"]?.value as? String)?.lowercase()?.let { it to p.path }
                }
                .toMap()
            val to = chars[Bluetooth.TO_RADIO]
            val from = chars[Bluetooth.FROM_RADIO]
            val num = chars[Bluetooth.FROM_NUM]
            // All three characteristics are required; a device missing any of them is a final
            // failure, not a retry.
            if (to == null || from == null || num == null) {
                return fail("That device isn't a Meshtastic radio.")
            }
            toRadio = bus().getRemoteObject(BLUEZ, to, GattCharacteristic1::class.java)
            fromRadio = bus().getRemoteObject(BLUEZ, from, GattCharacteristic1::class.java)
            fromNumPath = num
            // A notification failure isn't fatal: the pipe still connects, and only the log
            // differs.
            runCatching {
                bus().getRemoteObject(BLUEZ, num, GattCharacteristic1::class.java).StartNotify()
            }.onSuccess {
                radioLog.add("Radio notifications on")
            }.onFailure {
                radioLog.add("Couldn't turn on radio notifications (${it.message}); checking every few seconds instead")
            }
            // Success resets the backoff, and the state turns Connected only if close() hasn't run
            // in the meantime.
            failures = 0
            radioLog.add("Bluetooth connected")
            if (wanted) _state.value = RadioPipe.State.Connected
        }

        // Returns null without running block when not Connected. An exception marks the pipe
        // Failed and also yields null. The mutex is held across the IO switch, so calls stay in
        // order.
        private suspend fun <T> op(what: String, block: () -> T): T? = ops.withLock {
            if (_state.value != RadioPipe.State.Connected) return null
            withContext(Dispatchers.IO) {
                try {
                    block()
                } catch (e: Exception) {
                    fail("$what the radio failed (${e.message}).")
                    null
                }
            }
        }

        // True on success; a null from op() becomes false.
        override suspend fun write(toRadio: ByteArray) = op("Writing to") {
            // this. is needed because the parameter toRadio shadows the characteristic field.
            this.toRadio!!.WriteValue(toRadio, mapOf("type" to Variant("request")))
            true
        } ?: false

        override suspend fun read(): ByteArray? = op("Reading from") {
            // The characteristic's current value, or null when not connected or the read failed.
            fromRadio!!.ReadValue(emptyMap())
        }
    }

    // --- D-Bus plumbing, declared ----------------------------------------------------------

    @DBusInterfaceName("org.bluez.Adapter1")
    @JvmSuppressWildcards
    interface Adapter1 : DBusInterface {
        fun StartDiscovery()
        fun StopDiscovery()
        fun SetDiscoveryFilter(filter: Map<String, Variant<*>>)
        fun RemoveDevice(device: DBusPath)
    }

    @DBusInterfaceName("org.bluez.Device1")
    interface Device1 : DBusInterface {
        fun Connect()
        fun Disconnect()
        fun Pair()
        fun CancelPairing()
    }

    @DBusInterfaceName("org.bluez.GattCharacteristic1")
    @JvmSuppressWildcards
    interface GattCharacteristic1 : DBusInterface {
        fun ReadValue(options: Map<String, Variant<*>>): ByteArray
        fun WriteValue(value: ByteArray, options: Map<String, Variant<*>>)
        fun StartNotify()
        fun StopNotify()
    }

    @DBusInterfaceName("org.bluez.AgentManager1")
    interface AgentManager1 : DBusInterface {
        fun RegisterAgent(agent: DBusPath, capability: String)
        fun UnregisterAgent(agent: DBusPath)
    }

    /**
     * `org.bluez.Agent1` — the daemon calls *us* here while pairing. Only the PIN and
     * passkey requests get an answer; confirmations and authorizations are accepted only
     * for the device a pipe is pairing with, and refused otherwise.
     */
    @DBusInterfaceName("org.bluez.Agent1")
    interface Agent1 : DBusInterface {
        fun Release()
        fun RequestPinCode(device: DBusPath): String
        fun DisplayPinCode(device: DBusPath, pincode: String)
        fun RequestPasskey(device: DBusPath): UInt32
        fun DisplayPasskey(device: DBusPath, passkey: UInt32, entered: UInt16)
        fun RequestConfirmation(device: DBusPath, passkey: UInt32)
        fun RequestAuthorization(device: DBusPath)
        fun AuthorizeService(device: DBusPath, uuid: String)
        fun Cancel()
    }

    /** The agent's refusal, sent back to the daemon. */
    private class Rejected(why: String) : DBusExecutionException(why)

    /**
     * bus() exports this on each connection it builds; the daemon calls these methods on the bus
     * library's threads.
     */
    inner class Agent : Agent1 {
        /** Set while a pipe is pairing; with no one to ask, the daemon's request is refused. */
        @Volatile var askPin: (suspend () -> String?)? = null

        /** The daemon's path of the device a pipe is pairing with, if any. */
        @Volatile var pairing: String? = null

        override fun getObjectPath() = AGENT_PATH
        override fun isRemote() = false

        override fun Release() {}
        override fun Cancel() {}

        /**
         * Blocks the calling D-Bus thread until the pipe's prompt answers. Non-digits are
         * stripped, so " 12-34 56" becomes 123456, and a null or digit-free answer rejects
         * pairing.
         */
        private fun pin(): String {
            val ask = askPin ?: throw Rejected("No one to ask for the PIN")
            val pin = runBlocking { ask() }?.filter { it.isDigit() }
            if (pin.isNullOrEmpty()) throw Rejected("Pairing cancelled")
            return pin
        }

        /**
         * Refuses any device other than the one being paired, and refuses all devices when no pipe
         * is pairing.
         */
        private fun expect(device: DBusPath) {
            if (askPin == null || device.path != pairing) throw Rejected("Not pairing with that device")
        }

        override fun RequestPinCode(device: DBusPath): String {
            expect(device)
            return pin()
        }
        override fun RequestPasskey(device: DBusPath): UInt32 {
            expect(device)
            // The passkey is the same digits parsed as a number, e.g. 000123 gives 123.
            return UInt32(pin().toLong())
        }
        override fun DisplayPinCode(device: DBusPath, pincode: String) {}
        override fun DisplayPasskey(device: DBusPath, passkey: UInt32, entered: UInt16) {}
        /**
         * Confirmation and authorization are granted simply by not throwing, and only for the
         * device being paired.
         */
        override fun RequestConfirmation(device: DBusPath, passkey: UInt32) = expect(device)
        override fun RequestAuthorization(device: DBusPath) = expect(device)
        override fun AuthorizeService(device: DBusPath, uuid: String) = expect(device)
    }

    /**
     * The daemon's bus name and interface names, and the object path where the agent is exported.
     */
    private companion object {
        const val BLUEZ = "org.bluez"
        const val ADAPTER = "org.bluez.Adapter1"
        const val DEVICE = "org.bluez.Device1"
        const val CHAR = "org.bluez.GattCharacteristic1"
        const val AGENT_PATH = "/app/topokin/agent"
    }
}
