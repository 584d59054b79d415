package com.cyletor.domain

import org.json.JSONObject

/** Starts every housekeeping line: an invisible separator, so a client that doesn't know the
 *  convention shows next to nothing, then a short kind tag, a space and the fields. */
internal const val HIDDEN = "\u2063"

internal fun hiddenLine(kind: String, fields: Any): String = "$HIDDEN$kind $fields"

/** The fields after the tag when [text] is a housekeeping line of that [kind], else null. */
internal fun hiddenFields(text: String, kind: String): String? {
    // The space after the tag keeps "rally" from matching "rally-off".
    if (!text.startsWith("$HIDDEN$kind ") && text != "$HIDDEN$kind") return null
    return text.substring(HIDDEN.length + kind.length).trim()
}

internal fun hiddenJson(text: String, kind: String): JSONObject? =
    hiddenFields(text, kind)?.let { runCatching { JSONObject(it) }.getOrNull() }

/** How long a tracker may go unheard, and its fix may lag what was heard, before the search-for-GPS
 *  reading stops or starts: Meshtastic's default telemetry interval, thirty minutes. */
private const val FINDING_GPS_MS = 30 * 60_000L

/**
 * Whether a tracker is on but still looking for satellites: it was heard within the last half
 * hour (a battery report), yet its newest position is more than half an hour older than that.
 * Nothing heard at all says nothing either way.
 */
fun trackerFindingGps(fixAtMs: Long?, heardAtMs: Long?, now: Long): Boolean {
    if (heardAtMs == null || now - heardAtMs > FINDING_GPS_MS) return false
    return fixAtMs == null || heardAtMs - fixAtMs > FINDING_GPS_MS
}

/**
 * Housekeeping lines in the group's chat stream: receipts, rally points, rekeys and radio
 * trackers. They are stored like any message, so they sync and persist, but never shown as one.
 */
object TrackerCodec {
    data class RallyPoint(val id: Long, val lat: Double, val lon: Double, val untilMs: Long, val name: String)

    /** A mesh tracker node given a name and a color on the group's map. */
    data class Assignment(val node: Long, val name: String, val color: String)

    /** A tracker's newest relayed position and battery reading. */
    data class Fix(val lat: Double, val lon: Double, val atMs: Long, val battery: Int?, val batteryAtMs: Long)

    /** Text typed on a mesh radio and relayed into the chat: "📻 !a1b2c3d4: words". */
    private val RELAY = Regex("^📻 !([0-9a-f]{8}): (.+)$", RegexOption.DOT_MATCHES_ALL)

    fun isHidden(text: String): Boolean = text.startsWith(HIDDEN)

    /** What a person reads of [text]: nothing of a housekeeping line, the text itself otherwise. */
    fun display(text: String): String = if (isHidden(text)) "" else text

    fun receipt(messageId: String): String = hiddenLine("rcpt", messageId)

    fun receiptFor(text: String): String? = hiddenFields(text, "rcpt")?.takeIf { it.isNotEmpty() }

    fun rally(point: RallyPoint): String = hiddenLine("rally",
        JSONObject().put("id", point.id).put("lat", point.lat).put("lon", point.lon).put("until", point.untilMs)
            .put("name", point.name))

    fun rallyCleared(id: Long): String = hiddenLine("rally-off", id)

    /** The newest rally point still live at [now]: neither cleared (anywhere in the list, ids are
     *  random) nor past its end. */
    fun currentRally(lines: List<Pair<Long, String>>, now: Long): RallyPoint? {
        val cleared = lines.mapNotNull { hiddenFields(it.second, "rally-off")?.toLongOrNull() }.toSet()
        return lines.sortedBy { it.first }.mapNotNull { (_, text) ->
            hiddenJson(text, "rally")?.let { json ->
                runCatching {
                    RallyPoint(json.getLong("id"), json.getDouble("lat"), json.getDouble("lon"), json.getLong("until"),
                        json.optString("name"))
                }.getOrNull()
            }
        }.lastOrNull { it.id !in cleared && it.untilMs > now }
    }

    /** "rekey <epoch> <note>": the epoch the mesh channel key moved to, and whatever note came with it. */
    fun parseRekey(text: String): Pair<Int, String>? {
        val fields = hiddenFields(text, "rekey")?.split(' ', limit = 2) ?: return null
        val epoch = fields[0].toIntOrNull() ?: return null
        return epoch to fields.getOrElse(1) { "" }
    }

    /**
     * Tracker assignments (the newest per node wins; a blank name takes the node off) and fixes
     * (the newest position per node, with the newest battery reading beside it).
     */
    fun state(lines: List<Pair<Long, String>>): Pair<Map<Long, Assignment>, Map<Long, Fix>> {
        val assigned = LinkedHashMap<Long, Assignment>()
        val fixes = HashMap<Long, Fix>()
        for ((_, text) in lines.sortedBy { it.first }) {
            hiddenJson(text, "tracker")?.let { json ->
                val node = json.optLong("node", -1)
                if (node < 0) return@let
                val name = json.optString("name").trim()
                if (name.isEmpty()) {
                    assigned.remove(node)
                } else {
                    assigned[node] = Assignment(node, name, json.optString("color", "#e53935"))
                }
            }
            hiddenJson(text, "fix")?.let { json ->
                val fix = runCatching {
                    Fix(json.getDouble("lat"), json.getDouble("lon"), json.getLong("at"),
                        if (json.has("battery")) json.getInt("battery") else null, json.optLong("batteryAt"))
                }.getOrNull() ?: return@let
                val node = json.optLong("node", -1)
                if (node < 0) return@let
                val old = fixes[node]
                // Position and battery are kept apart: a newer position may come without a battery reading.
                val position = if (old == null || fix.atMs >= old.atMs) fix else old
                val battery = listOfNotNull(old, fix).filter { it.battery != null }.maxByOrNull { it.batteryAtMs }
                fixes[node] = position.copy(battery = battery?.battery, batteryAtMs = battery?.batteryAtMs ?: 0L)
            }
        }
        return assigned to fixes
    }

    fun fix(nodeNum: Long, lat: Double, lon: Double, fixMs: Long, battery: Int?, batteryAtMs: Long): String {
        val json = JSONObject().put("node", nodeNum).put("lat", lat).put("lon", lon).put("at", fixMs)
        battery?.let { json.put("battery", it).put("batteryAt", batteryAtMs) }
        return hiddenLine("fix", json)
    }

    /** Meshtastic's own way of naming a node: "!" and eight hex digits. */
    fun nodeHex(node: Long): String = "!%08x".format(node and 0xFFFFFFFFL)

    /** The node and the words of relayed mesh text, or null for anything else. */
    fun parseRelayText(text: String): Pair<Long, String>? =
        RELAY.find(text)?.let { match -> match.groupValues[1].toLong(16) to match.groupValues[2] }
}
