/*
 * Checks how Coordinates reads typed coordinates in several forms, what it refuses, and the place
 * message it writes and reads back.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CoordinatesTest {
    /**
     * Compares to within 1e-4 degrees; a null result fails on the !!.
     */
    private fun near(lat: Double, lon: Double, p: Pair<Double, Double>?) {
        assertEquals(lat, p!!.first, 1e-4); assertEquals(lon, p.second, 1e-4)
    }

    @Test fun readsEveryForm() {
        near(47.6062, -122.3321, Coordinates.parse("47.6062, -122.3321"))
        near(47.6062, -122.3321, Coordinates.parse(" 47.6062 -122.3321 "))
        near(47.6062, -122.3321, Coordinates.parse("122.3321W 47.6062N"))
        // Degrees, minutes and seconds: 47 + 36/60 + 22/3600 = 47.6061.
        near(47.6061, -122.3319, Coordinates.parse("47°36'22\"N 122°19'55\"W"))
        near(-47.6062, 122.3321, Coordinates.parse("s 47 36.372 e 122 19.926"))
        near(47.6061, -122.3319, Coordinates.parse("47 36 22 -122 19 55"))
    }

    @Test fun refusesWhatIsNotACoordinate() {
        // Each is refused: a latitude over 90, a longitude over 180, 61 minutes, two latitudes, a
        // sign with a hemisphere letter, extra words, a decimal followed by more parts, a lone
        // number and empty text.
        listOf("91, 0", "0 181", "47 61 8 0", "47N 8N", "-47S 8E", "go to 47 8", "47.5 30 8 0", "47", "")
            .forEach { assertNull(Coordinates.parse(it), it) }
    }

    @Test fun placeMessageReadsBackWithExtras() {
        val msg = Coordinates.placeMessage("Camp", -33.865143, 151.2099) + "\n📁 Trip\n📝 By the creek\n📁 not a folder"
        // The place reads back with five decimals: -33.865143 becomes -33.86514.
        assertEquals(Coordinates.Place("Camp", -33.86514, 151.2099), Coordinates.parsePlace(msg))
        // Only the first folder line counts; anything after the note marker, a later folder line
        // included, belongs to the note.
        assertEquals("Trip" to "By the creek\n📁 not a folder", Coordinates.placeExtras(msg))
        assertEquals(null to null, Coordinates.placeExtras(Coordinates.placeMessage("X", 1.0, 2.0)))
        assertEquals("-33.86514, 151.20990", Coordinates.format(-33.865143, 151.2099))
        assertNull(Coordinates.parsePlace("Camp\n-33.8, 151.2"))
    }
}
