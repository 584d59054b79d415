package com.cyletor.desktop

import com.cyletor.domain.BearingCodec
import com.cyletor.domain.FreshnessClassifier
import com.cyletor.domain.TrackerCodec

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON projection of the group's tracker, rally, bearing and receipt state for the trail page,
 * built on the shared domain codecs.
 */
object GroupState {

    /** How long a bearing line stays on the trail page. */
    const val BEARING_KEEP_MS = 2L * 60L * 60_000L

    /** How long after it was sent a received message still warrants a receipt. */
    const val RECEIPT_WINDOW_MS = 10L * 60_000L

    /** Shared classifier with the default thresholds. */
    private val classifier = FreshnessClassifier()

    /** Lowercased name of the freshness class for a fix of the given age. */
    fun freshness(ageMs: Long): String = classifier.classify(ageMs).name.lowercase()

    /** One row per assigned tracker, sorted by name, with its latest fix when there is one. */
    fun trackers(messages: List<Store.Message>, now: Long): JSONArray {
        // Assignments and fixes come from (sentAt, text) pairs. Fixes are looked up by node, so an
        // assigned tracker with no fix still gets a row, with null position fields.
        val (assigned, fixes) = TrackerCodec.state(messages.map { it.sentAt to it.text })
        return JSONArray().also { arr ->
            assigned.values.sortedBy { it.name }.forEach { a ->
                val f = fixes[a.node]
                // Absent values are put as JSONObject.NULL because org.json's put with a null
                // value removes the key, and every row should carry the same keys.
                arr.put(
                    JSONObject()
                        .put("node", TrackerCodec.nodeHex(a.node))
                        .put("name", a.name).put("color", a.color)
                        .put("lat", f?.lat ?: JSONObject.NULL).put("lon", f?.lon ?: JSONObject.NULL)
                        .put("at", f?.atMs ?: JSONObject.NULL)
                        .put("battery", f?.battery ?: JSONObject.NULL)
                        .put("freshness", f?.let { freshness(now - it.atMs) } ?: JSONObject.NULL)
                        // Last time anything was heard from the tracker: a position or a battery report.
                        .put("heard", f?.let { maxOf(it.atMs, it.batteryAtMs) } ?: JSONObject.NULL)
                        .put(
                            "findingGps",
                            com.cyletor.domain.trackerFindingGps(
                                f?.atMs,
                                f?.let { maxOf(it.atMs, it.batteryAtMs) },
                                now,
                            ),
                        )
                )
            }
        }
    }

    /** The current rally point, or null. */
    fun rally(messages: List<Store.Message>, now: Long): JSONObject? = TrackerCodec
        .currentRally(messages.map { it.sentAt to it.text }, now)
        ?.let { r -> JSONObject().put("id", r.id).put("lat", r.lat).put("lon", r.lon).put("until", r.untilMs).put("name", r.name) }

    /**
     * Recent bearing lines grouped by target, each group with the estimated fix where its lines meet.
     */
    fun bearings(
        messages: List<Store.Message>,
        names: Map<String, String>,
        me: String,
        now: Long,
    ): JSONArray {
        // Targets whose bearings were removed by a delete marker.
        val removed = messages.mapNotNull { BearingCodec.removedTarget(it.text) }.toSet()
        // Bearings at least BEARING_KEEP_MS old (two hours, 7,200,000 ms) are dropped. So is every
        // bearing for a target that has a delete marker anywhere in the list, wherever that marker
        // sits.
        val all = messages
            .mapNotNull { m ->
                val s = if (m.outgoing || m.fromId == me) "You" else names[m.fromId] ?: m.fromName
                // Own lines, outgoing or from id me, are labelled "You". Others take the name map
                // entry, falling back to the sender name in the message. Text that is not a
                // bearing parses to null and is skipped.
                BearingCodec.parse(m.text, s)
            }
            .filter { now - it.atMs < BEARING_KEEP_MS && it.target !in removed }
        // groupBy keeps targets in first-seen order, so each group's label comes from its earliest
        // line in message order.
        return JSONArray().also { arr ->
            all.groupBy { it.target }.forEach { (target, lines) ->
                arr.put(
                    JSONObject()
                        .put("target", target)
                        .put("label", lines.first().label)
                        .put(
                            "lines",
                            JSONArray().also { la ->
                                lines.forEach { b ->
                                    // A sighting carries a bearing but no range, so the line
                                    // is drawn to a fixed 8 km out along the bearing.
                                    val (dlat, dlon) = BearingCodec.destination(b.lat, b.lon, b.deg, 8000.0)
                                    // The endpoint arrays are longitude first, [lon, lat], unlike
                                    // the named lat and lon fields of the fix.
                                    la.put(
                                        JSONObject()
                                            .put("by", b.by).put("deg", b.deg).put("at", b.atMs)
                                            .put("from", JSONArray().put(b.lon).put(b.lat))
                                            .put("to", JSONArray().put(dlon).put(dlat))
                                    )
                                }
                            }
                        )
                        .put(
                            "fix",
                            BearingCodec.fix(lines)?.let { f ->
                                JSONObject()
                                    .put("lat", f.lat).put("lon", f.lon).put("spreadM", f.spreadM).put("weak", f.weakAngle)
                            } ?: JSONObject.NULL
                        )
                )
            }
        }
    }

    /** Receipted id → the distinct names of the senders who sent a receipt for it. */
    fun receipts(messages: List<Store.Message>, names: Map<String, String>): Map<String, List<String>> = messages
        .mapNotNull { m -> TrackerCodec.receiptFor(m.text)?.let { it to (names[m.fromId] ?: m.fromName) } }
        .groupBy({ it.first }, { it.second })
        .mapValues { it.value.distinct() }

    /** Whether this message warrants a receipt: incoming, not hidden, not relay text, and sent
     *  less than RECEIPT_WINDOW_MS ago. */
    fun wantsReceipt(m: Store.Message, now: Long): Boolean =
        !m.outgoing &&
            !TrackerCodec.isHidden(m.text) &&
            TrackerCodec.parseRelayText(m.text) == null &&
            now - m.sentAt < RECEIPT_WINDOW_MS
}
