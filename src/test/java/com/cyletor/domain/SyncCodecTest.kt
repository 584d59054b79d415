/*
 * Checks the hidden sync messages: requests and claims round-trip and are never read as each
 * other. Answers split into pieces of at most 2800 characters that together give back every item
 * in order. Pick chooses items by time.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncCodecTest {
    @Test fun requestAndClaimRoundTrip() {
        val r = SyncCodec.request("r-1", 12345L)
        assertTrue(SyncCodec.isSync(r) && TrackerCodec.isHidden(r))
        assertEquals("r-1" to 12345L, SyncCodec.parseRequest(r))
        assertNull(SyncCodec.parseClaim(r))
        assertEquals("r-1", SyncCodec.parseClaim(SyncCodec.claim("r-1")))
    }

    @Test fun answersSplitUnderTheCapAndCarryEveryItem() {
        // Each text has quotes, a line break, 150 two-byte characters and a receipt, so escaping
        // and length both matter; 40 of them cannot share one answer.
        val items = (1..40).map { SyncCodec.Item("m$it", "p$it", it * 1000L, "line \"$it\"\n" + "é".repeat(150) + TrackerCodec.receipt("x")) }
        val answers = SyncCodec.answer("r-1", items)
        assertTrue(answers.size > 1)
        answers.forEach { assertTrue(it.length <= 2800 && SyncCodec.isSync(it)) }
        assertEquals(items, answers.flatMap { SyncCodec.parseAnswer(it)!!.items })
        assertNull(SyncCodec.parseAnswer(SyncCodec.claim("r-1")))
    }

    @Test fun pickTakesFromSinceButNoOlderThanAWeek() {
        val now = 30L * 86_400_000L
        val items = listOf(now - 1000, now - 8L * 86_400_000L, now - 5000, now - 3000).mapIndexed { i, t -> SyncCodec.Item("m$i", "a", t, "t") }
        // Now is day 30; the item 8 days old is dropped and the rest come oldest first: m2
        // (now-5000), m3 (now-3000), m0 (now-1000).
        assertEquals(listOf("m2", "m3", "m0"), SyncCodec.pick(items, now, 0).map { it.id })
        // With since at now-3000, m2 is too old, while m3, exactly at since, is kept.
        assertEquals(listOf("m3", "m0"), SyncCodec.pick(items, now, now - 3000).map { it.id })
    }
}
