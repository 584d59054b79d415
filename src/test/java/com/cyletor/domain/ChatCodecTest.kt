/*
 * Checks ChatCodec's reply quoting and its tally of reactions.
 */
package com.cyletor.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ChatCodecTest {
    @Test fun replyRoundTripQuotesOnlyTheWordsOfAReply() {
        val first = ChatCodec.reply("Ann", "Meet at the lake\nby noon", "On my way")
        // Replying to a reply quotes only the body of the message answered, not the quote inside
        // it.
        val second = ChatCodec.reply("Dr: Bo", first, "Same\nhere")
        assertEquals(ChatCodec.Reply("Dr: Bo", "On my way", "Same\nhere"), ChatCodec.parseReply(second))
        assertEquals("Same\nhere", ChatCodec.body(second))
        assertEquals("plain", ChatCodec.body("plain"))
        // A line that only starts with a name and a colon is not a reply.
        assertNull(ChatCodec.parseReply("Ann: hi"))
        // snippet drops leading newlines and spaces, then keeps 79 characters and adds an
        // ellipsis.
        assertEquals("x".repeat(79) + "…", ChatCodec.snippet("\n  " + "x".repeat(100)))
    }

    @Test fun latestReactionPerAuthorWinsAndEmptyTakesItBack() {
        val said = listOf(
            ChatCodec.Said("b", 30, ChatCodec.reaction("m1", "")),
            ChatCodec.Said("a", 10, ChatCodec.reaction("m1", "👍")),
            ChatCodec.Said("b", 20, ChatCodec.reaction("m1", "👍")),
            ChatCodec.Said("a", 40, ChatCodec.reaction("m1", "❤️")),
            ChatCodec.Said("c", 50, ChatCodec.reaction("m2", "👍")),
            ChatCodec.Said("c", 60, "👍 m1"),
        )
        // For each author the latest by time wins, whatever the list order. b's empty reaction at
        // 30 takes back his 👍 at 20, a's ❤️ at 40 replaces 👍 at 10, and c's plain "👍 m1" is no
        // reaction.
        assertEquals(mapOf("m1" to mapOf("❤️" to listOf("a")), "m2" to mapOf("👍" to listOf("c"))), ChatCodec.reactions(said))
    }
}
