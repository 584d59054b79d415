package com.cyletor.cloud.protocol

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * An invite: which relay, which group, the relay's invite code, and the group key. Everything sits
 * after the '#', which a browser never sends, so the key never reaches the relay.
 */
class InviteLink(val relay: String, val groupId: String, val code: String, val key: String) {

    fun format(): String =
        "${webBase(relay)}/join#r=${URLEncoder.encode(relay, Charsets.UTF_8)}&g=$groupId&c=$code&k=$key"

    companion object {
        /** The relay's web origin for its WebSocket URL: wss becomes https, ws becomes http. */
        fun webBase(relayUrl: String): String =
            relayUrl.trim().trimEnd('/').replaceFirst(Regex("^ws(s?)://"), "http$1://")

        /** Reads a whole link; null when it has no '#' or anything after it is missing. */
        fun parse(text: String): InviteLink? {
            val fields = text.trim().substringAfter('#', "").split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
            // Only a key that decodes to the 32 bytes of an AES-256 key counts.
            val key = fields["k"]?.takeIf { runCatching { GroupCrypto.decodeKey(it).size == 32 }.getOrDefault(false) }
            val relay = fields["r"] ?: return null
            val groupId = fields["g"] ?: return null
            val code = fields["c"] ?: return null
            return InviteLink(relay, groupId, code, key ?: return null)
                .takeIf { it.relay.isNotBlank() && it.groupId.isNotBlank() && it.code.isNotBlank() }
        }
    }
}
