/*
 * Runs one Library through saving, editing, moving and GPX export. It then imports that GPX into a
 * second Library on its own store, so the round trip shows what the export keeps. Each library()
 * call makes a fresh temporary database file.
 */
package com.cyletor.desktop

import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LibraryTest {
    private fun library() = Library(Store(File(createTempDirectory("lib").toFile(), "t.db"))) {}

    @Test
    fun savesMovesExportsImportsAndDeletes() {
        val a = library()
        val w = a.saveWaypoint(null, "Spring", "water", "Day 1", "cold", 46.5, 7.9)
        val r = a.saveRoute(null, "Loop", null, listOf(46.0 to 7.0, 46.1 to 7.1))
        // Editing keeps the id; an unknown kind is stored as generic.
        assertEquals(w, a.saveWaypoint(w, "Spring", "unicorn", "Day 1", null, 46.5, 7.9))
        assertEquals("GENERIC", a.waypoints().single().kind)
        a.move(listOf(w, r), "Trip")
        assertEquals(listOf("Trip", "Trip"), listOf(a.waypoints().single().folder, a.routes().single().folder))
        // The export name contains an ampersand. The second library's check shows it comes back
        // intact as the folder of both imported items.
        val gpx = a.exportGpx("Ridge & Loop", emptyList())

        val b = library()
        // The pair counts what was imported: one waypoint and one route.
        assertEquals(1 to 1, b.importGpx(gpx, "file.gpx"))
        assertEquals(listOf("Ridge & Loop"), (b.waypoints().map { it.folder } + b.routes().map { it.folder }).distinct())
        assertEquals(listOf(46.0 to 7.0, 46.1 to 7.1), b.routes().single().points)
        b.delete(b.waypoints().map { it.id } + b.routes().map { it.id })
        assertEquals(0, b.waypoints().size + b.routes().size)
        // A route with a single point and a latitude above 90 are both refused with
        // IllegalArgumentException.
        assertThrows<IllegalArgumentException> { b.saveRoute(null, "Dot", null, listOf(1.0 to 1.0)) }
        assertThrows<IllegalArgumentException> { b.saveWaypoint(null, "Off", "camp", null, null, 91.0, 0.0) }
    }
}
