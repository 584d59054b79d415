package com.cyletor.domain

import com.cyletor.model.TrackerPosition
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * When to send one's own position to the group: never more often than [minIntervalMs], at least
 * every [heartbeatMs] so others see the sender is still there, and in between only after moving
 * [movementMinM]. A fix less accurate than [accuracyFloorM] is never sent, so a poor fix can't
 * pull the marker away from a good one.
 */
class ReportPolicy(
    private val minIntervalMs: Long = 15_000,
    private val heartbeatMs: Long = 120_000,
    private val accuracyFloorM: Double = 100.0,
    private val movementMinM: Double = 25.0,
) {
    /** Whether [mine] is due, given the last position that went out ([lastSent], null before the first). */
    fun shouldReport(mine: TrackerPosition, lastSent: TrackerPosition?): Boolean {
        if ((mine.accuracyM ?: 0.0) > accuracyFloorM) return false
        if (lastSent == null) return true
        // The same fix seen again, or an older one, adds nothing.
        if (mine.fixMs <= lastSent.fixMs) return false
        // Intervals use the receiving clock, which is the same for both positions whatever the source.
        val elapsed = mine.receivedMs - lastSent.receivedMs
        if (elapsed < minIntervalMs) return false
        return elapsed >= heartbeatMs || metres(mine, lastSent) >= movementMinM
    }

    /** Great-circle distance (haversine). */
    private fun metres(a: TrackerPosition, b: TrackerPosition): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val haversine = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(haversine))
    }
}
