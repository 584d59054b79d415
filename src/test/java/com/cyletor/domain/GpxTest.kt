/*
 * Reads a GPX 1.0 document through Gpx.read and checks its name, waypoints and lines.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GpxTest {
    @Test fun readsOtherAppsFiles() {
        val g = Gpx.read("""<?xml version="1.0"?><gpx version="1.0" xmlns="http://www.topografix.com/GPX/1/0"><name>Day 1</name>
            <wpt lat="46.5" lon="7.25"><ele>1820.4</ele><name>Hut</name><cmt>Open in summer</cmt><sym>Campground</sym></wpt>
            <wpt lat="x" lon="7"/>
            <trk><name>Walk</name><trkseg><trkpt lat="1" lon="2"/></trkseg><trkseg><trkpt lat="3" lon="4"/></trkseg></trk>
            <rte><rtept lat="1" lon="2"/></rte></gpx>""")
        assertEquals("Day 1", g.name)
        // The waypoint with latitude "x" is dropped; the other keeps its elevation, name, comment
        // and symbol.
        assertEquals(listOf(Gpx.Point("Hut", "Campground", "Open in summer", 1820.4, 46.5, 7.25)), g.waypoints)
        // The track's two segments join into one line, and the route is not among the lines.
        assertEquals(listOf(GpxRoute("Walk", listOf(LL(1.0, 2.0), LL(3.0, 4.0)))), g.lines)
    }
}
