/*
 * Checks that GroupCrypto's sealed text opens only with the same key, the same context string and
 * unaltered bytes. It also checks that InviteLink.parse rejects a formatted link whose key is
 * replaced or whose code parameter is removed.
 */
package com.cyletor.cloud.protocol

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProtocolTest {
    @Test fun `sealed lines open only untouched, with their key and context`() {
        val key = GroupCrypto.newKey()
        val sealed = GroupCrypto.seal(key, "meet at the saddle", "g|a|*")
        assertEquals("meet at the saddle", GroupCrypto.open(key, sealed, "g|a|*"))
        // One byte of the decoded form is bumped and the bytes are re-encoded, so the text is
        // still valid Base64 but carries changed content.
        val b = java.util.Base64.getUrlDecoder().decode(sealed).also { it[20] = (it[20] + 1).toByte() }
        assertThrows<Exception> { GroupCrypto.open(key, java.util.Base64.getUrlEncoder().encodeToString(b), "g|a|*") }
        // The same key with a different context string must also fail, so the context is bound
        // into the seal.
        assertThrows<Exception> { GroupCrypto.open(key, sealed, "g|b|*") }
        assertThrows<Exception> { GroupCrypto.open(GroupCrypto.newKey(), sealed, "g|a|*") }
    }

    @Test fun `an invite link without its code or with a bad key is refused`() {
        val key = GroupCrypto.encodeKey(GroupCrypto.newKey())
        val text = InviteLink("wss://relay.example/ws", "G1", "c0de", key).format()
        assertNull(InviteLink.parse(text.replace("k=$key", "k=abc")))
        assertNull(InviteLink.parse(text.replace("&c=c0de", "")))
    }
}
