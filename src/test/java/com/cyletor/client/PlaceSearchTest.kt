/*
 * Checks how PlaceSearch ranks places and how it handles failed fetches. A fake fetcher records
 * every URL asked. It answers one square's search.json with seven places and throws for every
 * other URL. The test then checks the order of the results, the first hit's distance and the
 * result limit.
 */
package com.cyletor.client

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlaceSearchTest {
    @Test
    fun ranksByNameMatchThenDistanceAndSkipsSquaresItCantGet() {
        fun place(name: String, lat: Double) = JSONObject().put("name", name).put("kind", "peak").put("lat", lat).put("lon", 10.2)
        val asked = mutableListOf<String>()
        // Only the point's own square answers; the others fail as if offline.
        val search = PlaceSearch({ "http://relay/" }) { url ->
            synchronized(asked) { asked += url }
            // Throwing here makes every other square fail, yet the hits from the one square that
            // answered still come back.
            if (!url.endsWith("/maps/file/c380_281/search.json")) error("offline")
            JSONArray(listOf(place("Bridge Peak", 50.71), place("Lake Ridge", 50.72), place("Ridgeway", 50.73),
                place("Rìdge", 50.9), place("Ridge", 50.74), place("Far Ridge", 50.9 + 1), place("Summit", 50.7))).toString()
        }
        val hits = search.search(" ridge", 50.7, 10.2, 40.0, 20)
        // Summit has no "ridge" in its name, and Far Ridge lies a whole degree of latitude north,
        // well past the 40.0 passed in. Rìdge matches as Ridge does but is farther away, so it
        // ranks second.
        assertEquals(listOf("Ridge", "Rìdge", "Ridgeway", "Lake Ridge", "Bridge Peak"), hits.map { it.item.name })
        // Ridge is 0.04 degrees of latitude north at the same longitude, which is about 4.4 km.
        assertEquals(4.4, hits[0].distanceKm, 0.1)
        assertTrue("http://relay/maps/file/c380_281/search.json" in asked && asked.size > 1)
        // An empty query still returns places, cut to the limit of 2.
        assertEquals(2, search.search("", 50.7, 10.2, 40.0, 2).size)
    }
}
