package com.cyletor.desktop

import com.cyletor.StubRelay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Tracker relay as the program joins it: two members' Planners, one of which finds the USB radio.
 * A class of its own, since Planners keep probing serial ports while their JVM lives.
 */
class TrackerRelayTest : StandInTest() {
    private val apps = mutableListOf<PlannerGroupTest.App>()

    @Test
    fun trackersHeardByTheRadioAreRelayedToTheGroup() = StubRelay().use { relay -> runBlocking {
        assumeTrue(has("socat"), "socat is not installed")
        System.setProperty("topokin.relay", relay.ws)
        val ann = PlannerGroupTest.App().also { apps += it }
        ann.p.createGroup("Ann")
        val bo = PlannerGroupTest.App().also { apps += it }
        bo.p.join(ann.p.invite(1, 1).getString("link"), "Bo")
        // The stand-in's second heard node stays 850 m south and 850 m west of it.
        val birch = 0x1a2b3c4fL
        ann.p.sendText("\u2063tracker {\"node\":$birch,\"name\":\"Birch\"}")
        usbRadio()
        val holder = waitFor(45) { apps.find { it.p.field.hub.radio != null } }
        val other = apps.single { it !== holder }
        val row = waitFor(45) {
            other.snap().getJSONArray("trackers").optJSONObject(0)?.takeIf { !it.isNull("lat") }
        }
        assertEquals("Birch", row.getString("name"))
        assertEquals(46.85 - 850 / 111320.0, row.getDouble("lat"), 1e-6)
        assertEquals(-121.76 - 850 / (111320 * Math.cos(Math.toRadians(46.85))), row.getDouble("lon"), 1e-6)
        assertEquals(64, row.getInt("battery"))
    } }

    override fun detail(): Any = apps.map { it.snap().getJSONObject("location") }
}
