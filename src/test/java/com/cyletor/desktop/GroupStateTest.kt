package com.cyletor.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GroupStateTest {
    /** Member and tracker rows are live up to two minutes old, recent up to fifteen, then stale. */
    @Test fun freshnessBandsEndAtTwoAndFifteenMinutes() {
        val minute = 60_000L
        assertEquals(listOf("live", "live", "recent", "recent", "stale"),
            listOf(-5_000L, 2 * minute, 2 * minute + 1, 15 * minute, 15 * minute + 1).map(GroupState::freshness))
    }
}
