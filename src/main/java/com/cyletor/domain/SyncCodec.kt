package com.cyletor.domain

import org.json.JSONArray
import org.json.JSONObject

/**
 * Catch-up after being offline, over the chat itself: a device asks the group for everything
 * since a time ("sync-req <id> <since>"), the first peer to answer says so to all
 * ("sync-claim <id>") and sends the lines straight to the asker ("sync-ans" with JSON).
 * These are housekeeping lines and never stored.
 */
object SyncCodec {
    data class Item(val id: String, val authorId: String, val sentAtMs: Long, val text: String)

    data class Answer(val items: List<Item>)

    /** The longest text Planner sends; each answer keeps under it. */
    private const val MAX_CHARS = 2800
    /** Nothing older than a week is sent, however far back the asker reaches. */
    private const val MAX_AGE_MS = 7 * 86_400_000L
    /** At most this many lines (the newest) answer one request. */
    private const val MAX_ITEMS = 500

    fun isSync(text: String): Boolean = text.startsWith("${HIDDEN}sync-")

    fun request(id: String, since: Long): String = hiddenLine("sync-req", "$id $since")

    fun parseRequest(text: String): Pair<String, Long>? {
        val fields = hiddenFields(text, "sync-req")?.split(' ')?.takeIf { it.size == 2 } ?: return null
        val since = fields[1].toLongOrNull() ?: return null
        return fields[0] to since
    }

    fun claim(reqId: String): String = hiddenLine("sync-claim", reqId)

    fun parseClaim(text: String): String? = hiddenFields(text, "sync-claim")?.takeIf { it.isNotEmpty() }

    /** The items as few answers as fit MAX_CHARS each; an item too long to fit with any other
     *  goes alone. */
    fun answer(reqId: String, items: List<Item>): List<String> {
        val empty = envelope(reqId, JSONArray()).length
        val out = mutableListOf<String>()
        var batch = JSONArray()
        var size = empty
        for (item in items) {
            val entry = JSONObject().put("id", item.id).put("author", item.authorId).put("at", item.sentAtMs)
                .put("text", item.text)
            val length = entry.toString().length
            // The 1 is the comma that joins an entry to the one before it.
            if (batch.length() > 0 && size + 1 + length > MAX_CHARS) {
                out.add(envelope(reqId, batch))
                batch = JSONArray()
                size = empty
            }
            size += length + (if (batch.length() > 0) 1 else 0)
            batch.put(entry)
        }
        if (batch.length() > 0) out.add(envelope(reqId, batch))
        return out
    }

    private fun envelope(reqId: String, items: JSONArray) =
        hiddenLine("sync-ans", JSONObject().put("req", reqId).put("items", items))

    fun parseAnswer(text: String): Answer? {
        val json = hiddenJson(text, "sync-ans") ?: return null
        val entries = json.optJSONArray("items") ?: return null
        // An entry missing any field is left out; the rest of the answer still counts.
        return Answer((0 until entries.length()).mapNotNull { i ->
            entries.optJSONObject(i)?.let { entry ->
                runCatching {
                    Item(entry.getString("id"), entry.getString("author"), entry.getLong("at"), entry.getString("text"))
                }.getOrNull()
            }
        })
    }

    /** What to send for a request reaching back to [since]: lines from then on, but none older
     *  than a week, oldest first, the newest MAX_ITEMS of them. */
    fun pick(items: List<Item>, now: Long, since: Long): List<Item> =
        items.filter { it.sentAtMs >= since && it.sentAtMs >= now - MAX_AGE_MS }
            .sortedBy { it.sentAtMs }
            .takeLast(MAX_ITEMS)
}
