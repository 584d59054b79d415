/*
 * Checks when ReportPolicy lets a position be sent: the first fix, movement past the threshold
 * after the minimum interval, or the heartbeat, but never a fix whose accuracy is worse than the
 * floor.
 */
package com.cyletor.domain

import com.cyletor.model.PositionSource
import com.cyletor.model.TrackerPosition
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReportPolicyTest {
    // 0.0001° of latitude is about 11 m.
    private fun at(s: Long, north: Double = 0.0, acc: Double? = 5.0) = TrackerPosition("i$s", "d", "d", PositionSource.USB_GPS,
        46.0 + north, 7.0, null, acc, null, null, s * 1000, s * 1000)

    private val p = ReportPolicy(minIntervalMs = 15_000, heartbeatMs = 120_000, accuracyFloorM = 100.0, movementMinM = 25.0)
    private val last = at(0)

    @Test fun sendsOnMovementOrHeartbeatOnly() {
        // With no last report, the first good fix is sent.
        assertTrue(p.shouldReport(last, null))
        assertFalse(p.shouldReport(last, last))
        assertFalse(p.shouldReport(at(10, 0.001), last))  // moved, but too soon
        // About 110 m moved after 20 s: past the 15 s minimum and over the 25 m threshold.
        assertTrue(p.shouldReport(at(20, 0.001), last))
        assertFalse(p.shouldReport(at(60, 0.0001), last))  // 11 m is jitter
        // At the 120 s heartbeat even jitter is sent.
        assertTrue(p.shouldReport(at(120, 0.0001), last))
    }

    @Test fun neverSendsAPoorFix() {
        // 150 m is worse than the 100 m floor; a fix with no accuracy is not held back.
        assertFalse(p.shouldReport(at(0, acc = 150.0), null))
        assertTrue(p.shouldReport(at(0, acc = null), null))
    }
}
