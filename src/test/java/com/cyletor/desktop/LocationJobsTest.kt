/*
 * Drives LocationHub and Field with scripted position sources started through stub(). waitFor
 * polls until the hub's best fix appears, and the test then checks its source and coordinates.
 * Each test shares one IO scope and one temporary store. The scope's SupervisorJob keeps one
 * failing child job from cancelling the others. stop() cancels the scope before closing the store,
 * so no job is left using the closed database. Tests that need a system tool that isn't installed
 * are skipped through assumeTrue.
 */
package com.cyletor.desktop

import com.cyletor.model.PositionSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The location jobs as the program joins them: the sources through LocationHub, their fix through Field. */
class LocationJobsTest : StandInTest() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = Store(File(kotlin.io.path.createTempDirectory("loc").toFile(), "t.db"))
    private val library = Library(store) {}
    private val hub = LocationHub(scope, {}, {})
    /**
     * The member id "me" given here is the key under which store.positions later returns the trip
     * trail.
     */
    private val field = Field(scope, store, hub, { null }, { "me" }, { "Me" }, { null }, {}, {}, {}, { true })

    @AfterEach
    fun stop() {
        scope.cancel()
        store.close()
    }

    @Test
    fun usbGpsIsFoundAndGivesTheBestFix() {
        assumeTrue(has("socat"), "socat is not installed")
        stub("gps:", "node", "stubs/gps.js", "47.6205", "-122.3493", "56")
        // With system location off, the system estimate cannot be the fix that best() returns.
        hub.systemEnabled = false
        hub.start()
        val f = waitFor(90) { hub.best() }
        assertEquals(PositionSource.USB_GPS, f.source)
        assertEquals(47.6205, f.lat, 1e-6)
        assertEquals(-122.3493, f.lon, 1e-6)
        assertEquals(56.0, f.altitudeM!!, 0.01)
    }

    @Test
    fun systemLocationIsHeldBackFromTheMeshAndTurnsOff() {
        assumeTrue(has("dbus-daemon"), "dbus-daemon is not installed")
        systemBus()
        stub("geoclue:", "node", "stubs/geoclue.js", "47.6205", "-122.3493", "3000")
        field.start()
        val f = waitFor(60) { hub.best() }
        assertEquals(PositionSource.SYSTEM, f.source)
        assertEquals(-122.3493, f.lon, 1e-6)
        // field.json() reports the hub's fix together with the flags that keep a system estimate
        // off the mesh.
        val fix = field.json().getJSONObject("fix")
        assertTrue(fix.getBoolean("approximate"))
        assertTrue("3 km" in fix.getString("notShared"), fix.toString())
        // A computer's estimate won't do for marking a spot.
        assertThrows<IllegalStateException> { field.markHere(library, "", "generic") }
        field.setSystem(false)
        // takeIf turns false into null, so waitFor keeps polling until turning the system source
        // off has cleared the hub's fix.
        waitFor(15) { (hub.best() == null).takeIf { it } }
    }

    @Test
    fun starlinkToggleGivesAFix() {
        stub("starlink:", "node", "stubs/starlink.js", "-33.8568", "151.2153", "40.5", "12")
        // System location is switched off first, so the only fix can come from setStarlink(true).
        field.setSystem(false)
        field.start()
        field.setStarlink(true)
        val f = waitFor(30) { hub.best() }
        assertEquals(PositionSource.STARLINK, f.source)
        // The coordinates pass through unchanged, so a 1e-9 tolerance holds.
        assertEquals(-33.8568, f.lat, 1e-9)
        assertEquals(151.2153, f.lon, 1e-9)
        assertEquals(40.5, f.altitudeM)
        assertEquals(12.0, f.accuracyM)
    }

    @Test
    fun markHereAndATripFromTheFix() {
        stub("starlink:", "node", "stubs/starlink.js", "46.5", "7.25")
        field.setSystem(false)
        field.setStarlink(true)
        // The trip starts before the sources do, so tripStart comes before every fix and the
        // positions query at the end finds them all.
        field.startTrip()
        field.start()
        waitFor(30) { hub.best() }
        // A blank name falls back to "Marked here", and the kind "water" is stored upper-cased.
        val id = field.markHere(library, " ", "water")
        val w = library.waypoints().single { it.id == id }
        assertEquals(listOf("Marked here", "WATER", "46.5", "7.25"), listOf(w.name, w.kind, "${w.lat}", "${w.lon}"))
        // The trail keeps a point per fresh fix; the dish is asked every 30 s.
        waitFor(75) { store.positions(field.tripStart!!, "me")["me"]?.takeIf { it.size >= 2 } }
        // The source never moves, so every trail point equals the fixed 46.5, 7.25 reported by the
        // script.
        val route = field.endTrip(library)
        val r = library.routes().single { it.id == route }
        assertEquals("Trips", r.folder)
        assertTrue(r.name.startsWith("Trip ") && r.points.size >= 2 && r.points.all { it == 46.5 to 7.25 }, "$r")
        assertNull(field.tripStart)
    }

    override fun detail(): Any = hub.json()
}
