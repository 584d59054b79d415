package com.cyletor.desktop

import com.cyletor.client.GroupClient
import com.cyletor.cloud.protocol.GroupCrypto
import com.cyletor.cloud.protocol.WirePosition
import com.cyletor.domain.Bearing
import com.cyletor.domain.BearingCodec
import com.cyletor.domain.ReportPolicy
import com.cyletor.domain.TrackerCodec
import com.cyletor.model.PositionSource
import com.cyletor.model.TrackerPosition
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * What the location bar, radio pane, and map need.
 *
 * It publishes your position to the group (if sharing), stores your own
 * position history for your breadcrumb trail, and keeps the mesh radio keyed
 * to your group, relaying tracker fixes heard over the radio.
 */
class Field(
    private val scope: CoroutineScope,
    private val store: Store,
    val hub: LocationHub,
    private val client: () -> GroupClient?,
    private val me: () -> String,
    private val name: () -> String,
    private val groupKey: () -> ByteArray?,
    /** Sends a hidden group message */
    private val sendHidden: suspend (String) -> Unit,
    private val changed: () -> Unit,
    private val log: (String) -> Unit,
    private val ready: () -> Boolean,
) {
    private val policy = ReportPolicy()

    /**
     * The looser policy for fixes borrowed from Windows' own location estimate:
     * at most one report per five minutes.
     */
    private val approxPolicy = ReportPolicy(minIntervalMs = 300_000, heartbeatMs = 300_000, accuracyFloorM = Double.MAX_VALUE, movementMinM = 500.0)

    @Volatile
    private var lastSent: TrackerPosition? = null

    @Volatile
    private var lastKept = 0L

    // Fix time last relayed per source, keyed by source node number.
    private val relayed = HashMap<Long, Long>()

    @Volatile
    private var radioSetUpFor: String? = null

    /**
     * User's sharing choice
     */
    var sharing: Boolean
        get() = store.setting("share_location") == "on"
        set(v) {
            // Off is stored as an absent setting.
            store.setSetting("share_location", if (v) "on" else null)
            changed()
        }

    /**
     * Recording a trip is just a flag, positions record anyway, so
     * "ending a trip" queries that window
     */
    val tripStart: Long?
        get() = store.setting("trip_start")?.toLongOrNull()

    fun start() {
        // System location defaults on, Starlink defaults off.
        hub.systemEnabled = store.setting("system_location") != "off"
        hub.starlinkEnabled = store.setting("starlink") == "on"
        // If BLE finally gives up, forget the saved node.
        hub.onBluetoothGaveUp = { store.setSetting(BLE_RADIO, null) }
        hub.start()
        // Come straight back up on your last radio, no scan.
        store.setting(BLE_RADIO)?.split('\t')?.takeIf { it.size == 2 }?.let { (addr, nm) ->
            runCatching { hub.connectBluetooth(addr, nm) }.onFailure { log("radio: ${it.message}") }
        }
        scope.launch {
            while (true) {
                delay(5_000L)
                // A failing tick is logged, and the loop keeps running.
                runCatching { tick() }.onFailure { log("location: $it") }
            }
        }
    }

    /**
     * The toggles the location-sources bar reflects; each persists so it sticks.
     */
    fun setSystem(on: Boolean) {
        hub.systemEnabled = on
        // System location is on by default, so only "off" is stored.
        store.setSetting("system_location", if (on) null else "off")
        changed()
    }

    fun setStarlink(on: Boolean) {
        hub.starlinkEnabled = on
        store.setSetting("starlink", if (on) "on" else null)
        changed()
    }

    // Bluetooth radios in range: address, name and signal strength of each.
    suspend fun scanRadios() = org.json.JSONArray().apply {
        hub.scanBluetooth().forEach {
            put(org.json.JSONObject().put("address", it.address).put("name", it.name).put("rssi", it.rssi ?: org.json.JSONObject.NULL))
        }
    }

    fun connectRadio(address: String, name: String) {
        hub.connectBluetooth(address, name)
        // Tabs in the name are replaced so that the saved value splits back into exactly two
        // fields on start.
        store.setSetting(BLE_RADIO, "$address\t${name.replace('\t', ' ')}")
    }

    suspend fun disconnectRadio(forget: Boolean) {
        // The saved radio is forgotten before the disconnect, so a disconnect that throws still
        // won't reconnect on the next start.
        store.setSetting(BLE_RADIO, null)
        hub.disconnectBluetooth(forget)
    }

    private suspend fun tick() {
        if (!ready()) return
        val f = hub.best() ?: return  // no source has a fix right now

        // The id is built from the fix time, so the same fix seen on two ticks gets the same id.
        val mine = TrackerPosition(
            id = "${me()}-${f.atMs}",
            deviceId = me(),
            label = me(),
            source = f.source,
            lat = f.lat,
            lon = f.lon,
            altitudeM = f.altitudeM,
            accuracyM = f.accuracyM,
            headingDeg = f.headingDeg,
            speedMps = f.speedMps,
            fixMs = f.atMs,
            receivedMs = System.currentTimeMillis(),
        )

        // Record it, own-position history is the trail. System estimates are
        // skipped, and at most one position is kept per 10 s.
        if (f.source != PositionSource.SYSTEM && f.atMs - lastKept >= 10_000L) {
            lastKept = f.atMs
            store.addPosition(Store.Position(me(), f.lat, f.lon, f.atMs, f.accuracyM, null))
            changed()
        }

        // Share it, if sharing is on, connected, the fix is shareable, and the
        // report policy says it's due.
        val c = client()
        // notShareable returns null when the fix may be shared. A SYSTEM fix is checked against
        // the five-minute policy.
        if (sharing && c != null && c.isConnected && hub.notShareable(f) == null &&
            (if (f.source == PositionSource.SYSTEM) approxPolicy else policy).shouldReport(mine, lastSent)
        ) {
            c.sendPosition(
                WirePosition(
                    f.lat,
                    f.lon,
                    f.altitudeM,
                    f.accuracyM,
                    null,
                    f.headingDeg,
                    f.speedMps,
                    f.atMs,
                    // Whether a mesh radio is connected.
                    viaMesh = hub.radio != null,
                ),
            )
            // lastSent changes only when a report goes out, so the policy always compares against
            // what the group actually received.
            lastSent = mine
        }

        // Relay teammates' radio-heard fixes the group hasn't got yet.
        relayTrackers()
        // Keep the radio keyed to the group, re-run once a key arrives or the
        // rekey epoch changes.
        setUpRadio()
    }

    fun startTrip() {
        store.setSetting("trip_start", System.currentTimeMillis().toString())
        changed()
    }

    /**
     * End the trip and save the route.
     *
     * Returns its id, or null if the trip is too short (or was never started).
     */
    fun endTrip(library: Library): String? {
        val start = tripStart ?: return null
        // The trip ends even when it turns out too short to save.
        store.setSetting("trip_start", null)
        val pts = (store.positions(start, me())[me()] ?: emptyList()).map { it.lat to it.lon }
        changed()
        // A route needs at least two points.
        if (pts.size < 2) return null
        val label = java.time.format.DateTimeFormatter.ofPattern("MMM d, H:mm")
            .format(java.time.Instant.ofEpochMilli(start).atZone(java.time.ZoneId.systemDefault()))
        return library.saveRoute(id = null, name = "Trip $label", folder = "Trips", points = pts)
    }

    /**
     * Drop a waypoint where you are; a system location estimate won't do
     * for marking a spot.
     */
    fun markHere(library: Library, name: String, kind: String): String {
        val f = hub.best()
        if (f == null || f.source == PositionSource.SYSTEM) throw IllegalStateException("No GPS fix right now.")
        val n = name.ifBlank { "Marked here" }
        return library.saveWaypoint(id = null, name = n, kind = kind, folder = null, note = null, lat = f.lat, lon = f.lon)
    }

    /**
     * Sends a bearing to something, taken from your GPS position, as a
     * hidden group message.
     */
    suspend fun sendBearing(deg: Double, label: String) {
        val f = hub.best()
        if (f == null || f.source == PositionSource.SYSTEM)
            throw IllegalStateException("A bearing needs a GPS fix where you're standing.")
        // 360 is accepted here and normalized below.
        require(deg in 0.0..360.0) { "A bearing is 0 to 360 degrees." }
        val clean = label.trim().ifBlank { "Something" }.take(30)
        // Only letters and digits are kept, up to 12. "Smoke Plume!" becomes "smokeplume", and a
        // label with none left becomes "x".
        val id = clean.lowercase().filter { it.isLetterOrDigit() }.take(12).ifEmpty { "x" }
        val b = Bearing(
            id = id,
            label = clean,
            fromLat = f.lat,
            fromLon = f.lon,
            bearingDeg = BearingCodec.normalize(deg),
            atMs = System.currentTimeMillis(),
        )
        sendHidden(BearingCodec.encode(b))
    }

    /**
     * The mesh channel key for this group, derived from the group key and the
     * latest rekey epoch, or null until a key arrives.
     */
    private fun channelKey(): ByteArray? {
        val key = groupKey() ?: return null
        // The epoch is the highest rekey number found in the whole message history. With no rekey
        // it stays 0, and the key is then hashed without any epoch suffix.
        val epoch = store.messages().mapNotNull { TrackerCodec.parseRekey(it.text)?.first }.maxOrNull() ?: 0
        val md = java.security.MessageDigest.getInstance("SHA-256")
        md.update("topokin-mesh-channel-v1".toByteArray())
        md.update(key)
        if (epoch > 0) md.update("epoch:$epoch".toByteArray())
        return md.digest()
    }

    /**
     * One connect-time setup per (radio, key), re-run when either changes.
     * The radio is identified by object identity, not content.
     */
    private suspend fun setUpRadio() {
        val link = hub.radio
        // Dropping the stamp when the radio goes away lets the next link be set up, even if it has
        // the same identity hash.
        if (link == null) {
            radioSetUpFor = null
            return
        }
        // Setup waits until the link is UP, and the stamp is left as it is. A link that is still
        // connecting gets retried on a later tick.
        if (link.status.value != com.cyletor.transport.mesh.LinkStatus.UP) return
        val key = channelKey() ?: return
        // A new link object or a new channel key gives a new stamp, and either one triggers setup
        // again. A radio that reconnects as the same object with the same key is not set up twice.
        val stamp = "${System.identityHashCode(link)}:${GroupCrypto.encodeKey(key)}"
        if (radioSetUpFor == stamp) return
        // The stamp is recorded before setUp runs, and the failure branch clears it again.
        radioSetUpFor = stamp
        val n = name().trim().ifBlank { "TopoKin" }
        val note = runCatching {
            // The short name is the first four non-whitespace characters, so "Trail Crew" gives
            // "Trai".
            link.setUp(RADIO_CHANNEL, key, owner = n to n.filter { c -> !c.isWhitespace() }.take(4))
        }.getOrElse {
            radioSetUpFor = null  // retry on the next tick
            "Couldn't set it up: ${it.message}"
        }
        hub.radioLog.add(note)
        log("radio: $note")
    }

    /**
     * Relay the newest position each assigned tracker node is holding over the
     * radio to the group, as hidden messages, when the group's copy is older.
     * Relays at most one per source per [TRACKER_RELAY_MS]; a battery reading
     * newer than the group's by [TRACKER_BATTERY_RELAY_MS] is relayed too.
     */
    private suspend fun relayTrackers() {
        val link = hub.radio ?: return  // no live link, nothing heard
        val c = client() ?: return
        if (!c.isConnected) return
        val (assigned, fixes) = TrackerCodec.state(store.messages().map { it.sentAt to it.text })
        val heard = link.heardNodes.value

        for (num in assigned.keys) {
            val i = heard[num] ?: continue
            val pos = i.position ?: continue  // that's what we relay
            // When the fix was taken, falling back to when the node was last heard.
            val fixTime = if (pos.timeSec > 0) pos.timeSec * 1000 else i.lastHeardMs
            val have = fixes[num]?.atMs ?: 0L
            // The heard fix must be more than TRACKER_RELAY_MS newer than the group's copy, and
            // also newer than what was last relayed. If the group has 1,000,000 ms, then 1,050,000
            // is skipped and 1,100,001 is sent.
            val hasNewPosition = fixTime > have + TRACKER_RELAY_MS && fixTime > (relayed[num] ?: 0L)
            val battery = i.battery
            val batteryDrift = battery != null &&
                i.batteryAtMs > (fixes[num]?.batteryAtMs ?: 0L) + TRACKER_BATTERY_RELAY_MS
            if (!hasNewPosition && !batteryDrift) continue
            // A battery-only relay repeats the group's known position.
            val lat = if (hasNewPosition) pos.lat else fixes[num]?.lat ?: pos.lat
            val lon = if (hasNewPosition) pos.lon else fixes[num]?.lon ?: pos.lon
            val fixMs = if (hasNewPosition) fixTime else fixes[num]?.atMs ?: fixTime
            sendHidden(
                TrackerCodec.fix(
                    nodeNum = num,
                    lat = lat,
                    lon = lon,
                    fixMs = fixMs,
                    battery = battery?.level,
                    batteryAtMs = i.batteryAtMs,
                ),
            )
            // After a battery-only relay this holds the group's fix time, so the position check
            // does not get any stricter.
            relayed[num] = fixMs
        }
    }

    /**
     * The payload the UI polls.
     */
    fun json(): org.json.JSONObject = hub.json()
        .put("sharing", sharing)
        .put("tripStart", tripStart ?: org.json.JSONObject.NULL)
        .put(
            "trail",
            org.json.JSONArray().apply {
                if (ready()) {
                    // The last six hours, or back to the trip's start if that's earlier.
                    val since = (tripStart ?: (System.currentTimeMillis() - TRAIL_MS))
                        .coerceAtMost(System.currentTimeMillis() - TRAIL_MS)
                    store.positions(since, me())[me()].orEmpty()
                        .forEach { put(org.json.JSONArray().put(it.lon).put(it.lat)) }
                }
            },
        )
        .put("radioLog", org.json.JSONArray().apply { hub.radioLog.entries.value.takeLast(20).forEach { put(it.text) } })

    companion object {
        const val RADIO_CHANNEL = "TopoKin" // channel name this app sets up on the radio

        const val BLE_RADIO = "ble_radio" // settings key, "address\tname" of the last-connected node

        /** At most one radio relay per source per this window. */
        const val TRACKER_RELAY_MS = 100_000L

        /**
         * A battery reading is relayed only when it is this much newer than
         * the group's cached one.
         */
        const val TRACKER_BATTERY_RELAY_MS = 5 * 60_000L

        /**
         * Your own trail, six hours. During a trip the window stretches back
         * to the trip's start if that's earlier.
         */
        const val TRAIL_MS = 6 * 60 * 60_000L
    }
}
