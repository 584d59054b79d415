/*
 * Checks the tracker line codec. Housekeeping lines are hidden and display as empty text. The
 * current rally point is the newest one not cleared or expired. Assignment and fix state is folded
 * from time-stamped lines. Rekey, node hex and relay text are parsed. A helper decides when a
 * tracker counts as looking for GPS.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrackerCodecTest {
    /**
     * Rally 7 lasts until time 5000, which is exclusive.
     */
    private val r = TrackerCodec.RallyPoint(7, 45.1, -110.2, 5_000, "Big rock")

    @Test fun housekeepingLinesAreHiddenAndReceiptsOnlyReadAsReceipts() {
        // Rally, cleared-rally, fix and reaction lines all count as hidden and show as empty.
        listOf(TrackerCodec.rally(r), TrackerCodec.rallyCleared(7), TrackerCodec.fix(1, 1.0, 2.0, 3, null, 0), ChatCodec.reaction("m1", "👍"))
            .forEach { assertTrue(TrackerCodec.isHidden(it)); assertEquals("", TrackerCodec.display(it)) }
        assertFalse(TrackerCodec.isHidden("hi"))
        // A rally line is hidden but is not read as a receipt.
        assertNull(TrackerCodec.receiptFor(TrackerCodec.rally(r)))
    }

    @Test fun currentRallySkipsClearedAndExpired() {
        val other = r.copy(id = 8, untilMs = 9_000)
        assertEquals(r, TrackerCodec.currentRally(listOf(1L to TrackerCodec.rally(r)), 4_999))
        assertNull(TrackerCodec.currentRally(listOf(1L to TrackerCodec.rally(r)), 5_000))
        // Pairs are (time, line): rally 8 is set at time 2 but cleared at time 3, so rally 7 from
        // time 1 is current.
        val lines = listOf(3L to TrackerCodec.rallyCleared(8), 1L to TrackerCodec.rally(r), 2L to TrackerCodec.rally(other))
        assertEquals(r, TrackerCodec.currentRally(lines, 100))
        // Clearing 7 at time 4 leaves no rally even though 8 was never current.
        assertNull(TrackerCodec.currentRally(lines + (4L to TrackerCodec.rallyCleared(7)), 100))
    }

    @Test fun stateTakesLatestAssignmentAndMergesBatteryOnlyRelays() {
        // An assignment is the hidden prefix, the word tracker and a JSON object with node, name
        // and colour.
        fun assign(node: Long, name: String) = "\u2063tracker {\"node\":$node,\"name\":\"$name\",\"color\":\"#00f\"}"
        val lines = listOf(
            1L to assign(10, "Rex"), 2L to assign(11, "Old"), 3L to assign(11, ""), 4L to assign(10, "Max"),
            5L to TrackerCodec.fix(10, 1.0, 2.0, 1_000, 80, 900),
            6L to TrackerCodec.fix(10, 1.5, 2.5, 500, null, 0),
            7L to TrackerCodec.fix(10, 1.0, 2.0, 1_000, 75, 2_000),
        )
        val (assigned, fixes) = TrackerCodec.state(lines)
        assertEquals(mapOf(10L to TrackerCodec.Assignment(10, "Max", "#00f")), assigned)
        // The result equals the time-7 fix, even though the time-6 fix with no battery came
        // between.
        assertEquals(TrackerCodec.Fix(1.0, 2.0, 1_000, 75, 2_000), fixes[10])
    }

    @Test fun rekeyNodeHexAndRelayText() {
        assertEquals(3 to "removed Bo", TrackerCodec.parseRekey("\u2063rekey 3 removed Bo"))
        assertNull(TrackerCodec.parseRekey("\u2063rekey x"))
        // The node number becomes "!" and eight lowercase hex digits.
        assertEquals("!a1b2c3d4", TrackerCodec.nodeHex(0xa1b2c3d4L))
        // The relay text keeps its line break after the colon.
        assertEquals(0xa1b2c3d4L to "a\nb", TrackerCodec.parseRelayText("📻 !a1b2c3d4: a\nb"))
        assertNull(TrackerCodec.parseRelayText("a"))
    }

    @Test fun findingGpsWhenHeardLatelyButFixIsStale() {
        val min = 60_000L; val now = 100 * min
        // With now at minute 100: a first time 60 minutes old and a second time 5 minutes old
        // count as finding GPS.
        assertTrue(trackerFindingGps(now - 60 * min, now - 5 * min, now))
        // A first time only 10 minutes old is not stale enough.
        assertFalse(trackerFindingGps(now - 10 * min, now - 5 * min, now))
        // A second time 45 minutes old is not recent enough, and missing times never count.
        assertFalse(trackerFindingGps(now - 90 * min, now - 45 * min, now))
        assertFalse(trackerFindingGps(null, null, now))
    }
}
