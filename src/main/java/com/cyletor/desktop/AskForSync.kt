package com.cyletor.desktop

import com.cyletor.client.GroupClient
import com.cyletor.domain.SyncCodec
import java.util.UUID

/** Ask [c] for anything newer than [since]. Best-effort: a failure is only told by false. */
internal suspend fun askForSync(c: GroupClient, since: Long): Boolean {
    return runCatching {
        // Each request carries a fresh random UUID, so no two share an id.
        c.sendText(
            SyncCodec.request(UUID.randomUUID().toString(), since),
        )
    }.isSuccess
}
