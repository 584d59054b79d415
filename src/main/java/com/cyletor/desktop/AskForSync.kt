package com.cyletor.desktop

import com.cyletor.client.GroupClient
import com.cyletor.domain.SyncCodec
import java.util.UUID

/** Ask [c] for anything newer than [since]. Best-effort: failures are ignored. */
internal suspend fun askForSync(c: GroupClient, since: Long) {
    runCatching {
        // Each request carries a fresh random UUID, so no two share an id.
        c.sendText(
            SyncCodec.request(UUID.randomUUID().toString(), since),
        )
    }
}
