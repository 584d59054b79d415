package com.cyletor.domain

/** How current a position is, as the map shows it. */
enum class Freshness { LIVE, RECENT, STALE }

/**
 * Sorts a fix by its age: [LIVE][Freshness.LIVE] up to [liveMs] (a few missed reports),
 * [RECENT][Freshness.RECENT] up to [recentMs] (a tracker's slow report cycle), [STALE][Freshness.STALE]
 * after. A negative age (clocks that disagree) counts as live.
 */
class FreshnessClassifier(private val liveMs: Long = 2 * 60_000L, private val recentMs: Long = 15 * 60_000L) {
    fun classify(ageMs: Long): Freshness = when {
        ageMs <= liveMs -> Freshness.LIVE
        ageMs <= recentMs -> Freshness.RECENT
        else -> Freshness.STALE
    }
}
