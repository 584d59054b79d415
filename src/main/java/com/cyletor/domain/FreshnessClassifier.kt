package com.cyletor.domain

/** How current a position is, as the map shows it. */
enum class Freshness { LIVE, RECENT, STALE }

/**
 * Sorts a fix by its age: [LIVE][Freshness.LIVE] up to [LIVE_MS] (a few missed reports),
 * [RECENT][Freshness.RECENT] up to [RECENT_MS] (a tracker's slow report cycle), [STALE][Freshness.STALE]
 * after. A negative age (clocks that disagree) counts as live.
 */
class FreshnessClassifier {
    fun classify(ageMs: Long): Freshness = when {
        ageMs <= LIVE_MS -> Freshness.LIVE
        ageMs <= RECENT_MS -> Freshness.RECENT
        else -> Freshness.STALE
    }

    private companion object {
        const val LIVE_MS = 2 * 60_000L
        const val RECENT_MS = 15 * 60_000L
    }
}
