package com.cyletor.domain

/**
 * Replies and reactions as plain chat text, so any client can read them: a reply is a quote
 * line "↪ Name: “snippet”" above the words; a reaction is a housekeeping line.
 */
object ChatCodec {
    data class Reply(val name: String, val snippet: String, val body: String)

    /** One line of the chat as reactions are counted from it. */
    data class Said(val authorId: String, val sentAt: Long, val text: String)

    private val REPLY = Regex("^↪ ([^\\n]+?): “([^\\n]*)”\\n(.*)$", RegexOption.DOT_MATCHES_ALL)
    private const val SNIPPET_CHARS = 80

    /** The words of [text] without any quote it carries. */
    fun body(text: String): String = parseReply(text)?.body ?: text

    fun reply(name: String, quotedText: String, words: String): String =
        "↪ ${name.replace('\n', ' ')}: “${snippet(quotedText)}”\n$words"

    fun parseReply(text: String): Reply? =
        REPLY.find(text)?.let { match -> Reply(match.groupValues[1], match.groupValues[2], match.groupValues[3]) }

    /** The first line with anything on it of the words, cut to fit a quote. */
    fun snippet(text: String): String {
        val line = body(text).lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""
        return if (line.length <= SNIPPET_CHARS) line else line.take(SNIPPET_CHARS - 1).trimEnd() + "…"
    }

    /** Put [emoji] on message [id]; an empty one takes the sender's reaction back. */
    fun reaction(id: String, emoji: String): String = hiddenLine("react", "$id $emoji".trim())

    /** Message id → emoji → who put it there. Each author's latest reaction to a message counts,
     *  in the order they were sent; one that took it back leaves that author out. */
    fun reactions(said: List<Said>): Map<String, Map<String, List<String>>> {
        val latest = LinkedHashMap<Pair<String, String>, String>()
        for (line in said.sortedBy { it.sentAt }) {
            val fields = hiddenFields(line.text, "react")?.split(' ', limit = 2) ?: continue
            if (fields[0].isEmpty()) continue
            val key = fields[0] to line.authorId
            // Removed first, so a changed reaction moves to the end of the order.
            latest.remove(key)
            fields.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { latest[key] = it }
        }
        val out = LinkedHashMap<String, LinkedHashMap<String, MutableList<String>>>()
        latest.forEach { (key, emoji) ->
            val (messageId, authorId) = key
            out.getOrPut(messageId) { LinkedHashMap() }.getOrPut(emoji) { mutableListOf() }.add(authorId)
        }
        return out
    }
}
