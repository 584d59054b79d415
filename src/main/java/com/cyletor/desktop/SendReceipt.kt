package com.cyletor.desktop

import com.cyletor.client.GroupClient
import com.cyletor.domain.TrackerCodec

/** Tell [m]'s sender it arrived. Best-effort: failures are ignored. */
internal suspend fun sendReceipt(c: GroupClient, m: Store.Message) {
    runCatching {
        // Sent only to m.fromId and carries m.id for matching.
        c.sendText(TrackerCodec.receipt(m.id), m.fromId)
    }
}
