/*
 * Checks that a sketch message over a byte cap is shrunk by dropping points until its UTF-8 bytes
 * fit, keeping each stroke's first and last point. It also checks that line breaks in a note
 * become spaces and that malformed text parses to null.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.sin

class SketchCodecTest {
    @Test fun fitToSimplifiesUntilTheBytesFitKeepingTheEnds() {
        // 2001 points step 0.0001° north from 45.0 to 45.2 while swaying east and west, so there
        // is plenty to drop but the ends must stay at 45.0 and 45.2.
        val pts = (0..2000).map { LL(45.0 + it * 0.0001, -110.0 + 0.001 * sin(it / 50.0)) }
        val big = SketchCodec.message(Sketch("Route", listOf(pts)))
        assertTrue(big.toByteArray().size > 2800)
        val fit = SketchCodec.fitTo(big, 2800)
        assertTrue(fit.toByteArray().size <= 2800)
        val st = SketchCodec.parse(fit)!!.strokes.single()
        assertTrue(st.size > 10)
        assertEquals(45.0, st.first().lat, 1e-4); assertEquals(45.2, st.last().lat, 1e-4)
        // Text already under the cap comes back unchanged.
        assertEquals("short", SketchCodec.fitTo("short", 2800))
    }

    @Test fun aNoteStaysOnItsLineAndMalformedLinesAreNoSketchOrRemoval() {
        // A line break in the note would split the message and lose the drawing.
        val s = Sketch("Camp\nhere", listOf(listOf(LL(45.1, -110.5), LL(45.2, -110.6))))
        assertEquals("Camp here", SketchCodec.parse(SketchCodec.message(s))!!.note)
        // A second line that is not a number pair makes the whole message unreadable rather than a
        // partial sketch.
        assertNull(SketchCodec.parse("✏️ hi\n1,x"))
        assertNull(SketchCodec.removedId("Removed drawing abc-1"))
    }
}
