/*
 * Drives the radio features through a real LocationHub and Field on a fresh Store. One test pairs
 * over Bluetooth with a node process on a private system bus; the other finds a node on a pseudo
 * serial port and checks it is set up for the group. External processes come from inherited
 * helpers, and waitFor polls hub.json(), the radio log or the lines the processes print. When a
 * wait runs out, waitFor shows detail(). After each test the radio is detached, the scope
 * cancelled and the store closed, in that order.
 */
package com.cyletor.desktop

import com.cyletor.model.PositionSource
import com.cyletor.transport.mesh.LinkStatus
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** The radio jobs as the program joins them: the stand-in node through LocationHub and Field. */
class RadioJobsTest : StandInTest() {
    /**
     * SupervisorJob keeps one failing child from cancelling the rest; the whole scope is cancelled
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = Store(File(kotlin.io.path.createTempDirectory("radio").toFile(), "t.db"))
    private val hub = LocationHub(scope, {}, {})

    @AfterEach
    fun stop() {
        // runCatching, so a failing detach does not stop the cancel and close below.
        runCatching { hub.detachRadio() }
        scope.cancel()
        store.close()
    }

    @Test
    fun bluetoothScanPinConnectAndForget() = runBlocking {
        assumeTrue(has("dbus-daemon"), "dbus-daemon is not installed")
        systemBus()
        stub("mesh-node: ble", "node", "stubs/mesh-node.mjs", "--ble", "--lat=46.85", "--lon=-121.76", "--pin=123456")
        val field = field()
        val found = field.scanRadios().single() as org.json.JSONObject
        val (address, name) = found.getString("address") to found.getString("name")
        // Each try connects, waits for the hub to report a radio asking for a PIN, then answers
        // it.
        fun pair(pin: String) {
            field.connectRadio(address, name)
            waitFor(20) { hub.json().optJSONObject("radio")?.takeIf { it.getBoolean("pin") } }
            hub.answerPin(pin)
        }
        // A wrong PIN first: pairing fails, hub.radio stays null and nothing is stored for
        // reconnecting on start.
        pair("654321")
        val why = waitFor(20) { hub.json().optString("radioProblem").takeIf { it.isNotEmpty() && hub.radio == null } }
        assertTrue(why.startsWith("Pairing failed"), why)
        assertNull(store.setting(Field.BLE_RADIO), "not reconnected on start")
        pair("123456")
        waitFor(30) { hub.radio?.status?.value?.takeIf { it == LinkStatus.UP } }
        // Once the link is UP, the setting holds the address and name, separated by a tab.
        assertEquals("$address\t$name", store.setting(Field.BLE_RADIO))
        // forget = true also clears the stored setting and the pairing, as the three checks below
        // show.
        field.disconnectRadio(forget = true)
        assertNull(hub.radio)
        assertNull(store.setting(Field.BLE_RADIO))
        assertTrue((hub.bluetooth as BlueZ).objects().keys.none { "dev_" in it.path }, "still paired")
    }

    @Test
    fun usbRadioIsFoundAndSetUpForTheGroup() {
        assumeTrue(has("socat"), "socat is not installed")
        usbRadio()
        // A 32-byte group key and the name "Trail Crew", which the note shows shortened to "Trai"
        // for the radio.
        field(key = { ByteArray(32) { 7 } }, name = "Trail Crew")
        val note = "Radio set to channel \"TopoKin\" with the group's key, as Trail Crew (Trai)"
        waitFor(45) { hub.radioLog.entries.value.find { it.text == note } }
        assertEquals("usb", hub.json().getJSONObject("radio").getString("kind"))
        // said holds the node process's output; both lines must appear, in any order.
        waitFor(10) { said.takeIf { s -> s.any { "channel 0 \"TopoKin\" psk 32 bytes" in it } && s.any { "owner \"Trail Crew\" (Trai)" in it } } }
        val f = hub.best()!!
        // The best fix comes from the radio, at the node's coordinates to within 1e-6 degrees.
        assertEquals(PositionSource.MESHTASTIC, f.source)
        assertTrue(abs(f.lat - 46.85) < 1e-6 && abs(f.lon + 121.76) < 1e-6, "$f")
    }

    /**
     * Only the key and name vary between tests; the other inputs are fixed lambdas, and
     * setSystem(false) runs before start.
     */
    private fun field(key: () -> ByteArray? = { null }, name: String = "Me") =
        Field(scope, store, hub, { null }, { "me" }, { name }, key, {}, {}, {}, { true })
            .also { it.setSystem(false); it.start() }

    /**
     * The hub's JSON and radio log, printed when a wait runs out.
     */
    override fun detail(): Any = "${hub.json()} ${hub.radioLog.entries.value}"
}
