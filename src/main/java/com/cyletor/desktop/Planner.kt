package com.cyletor.desktop

import com.cyletor.client.GroupClient
import com.cyletor.client.PlaceSearch
import com.cyletor.client.httpGet
import com.cyletor.cloud.protocol.InviteLink
import com.cyletor.cloud.protocol.Role
import com.cyletor.domain.ChatCodec
import com.cyletor.domain.Coordinates
import com.cyletor.domain.LL
import com.cyletor.domain.Sketch
import com.cyletor.domain.SketchCodec
import com.cyletor.domain.SyncCodec
import com.cyletor.domain.TrackerCodec

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.random.Random
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the desktop planner does, bound to one data folder and one encrypted
 * vault.
 */
class Planner(private val dir: File, private val log: (String) -> Unit) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Encrypted storage for this computer's keys, opened with the passphrase. */
    val vault = Vault(File(dir, "vault"))
    private val store = Store(File(dir, "topokin.db"))
    val maps = Maps(File(dir, "maps"), ::relayWebBase, ::changed)
    /** Terrain data from the installed maps; it lets go of its files when the maps ask. */
    val terrain = Terrain(maps).also { t -> maps.releaseFiles = t::close }
    val satellite = Satellite(File(dir, "maps/imagery"), ::changed)
    // Saved places and routes, kept in the local store. See [Library].
    val library = Library(store, ::changed)
    val updater = Updater(File(dir, "updates"), ::relayWebBase, ::changed)
    val field = Field(
        scope, store, LocationHub(scope, ::changed, log),
        { client }, { member().id }, { name ?: "" }, { member().groupKey },
        { sendText(it) },
        ::changed,
        log,
        { vault.state == Vault.State.OPEN },
    )
    // Created on first use; see member().
    private var member: SecureMemberStore? = null
    private var client: GroupClient? = null

    /** Called at most once per 250 ms tick after anything changed. */
    @Volatile var onChange: (() -> Unit)? = null

    @Volatile private var dirty = false

    var units: String
        get() = store.setting("units") ?: "imperial"
        set(v) { require(v == "imperial" || v == "metric") { "Units are imperial or metric." }; store.setSetting("units", v); changed() }
    val name: String? get() = store.setting("name")
    val joined: Boolean get() = vault.state == Vault.State.OPEN && name != null && member().let { it.groupId != null && it.groupKey != null }

    /** Named places nearby, for routing to or dropping a pin on. An installed square
     *  answers from its own search file, so searching works offline. */
    private val search = PlaceSearch({ relayWebBase() }) { url ->
        SEARCH_URL.find(url)?.groupValues?.get(1)?.let { id -> maps.file("$id/search.json")?.readText() } ?: httpGet(url)
    }

    fun search(query: String, lat: Double, lon: Double): JSONArray =
        search.search(query, lat, lon, 40.0, 20).let { hits ->
            JSONArray(hits.map { h ->
                JSONObject().put("name", h.item.name).put("kind", h.item.kind)
                    .put("lat", h.item.lat).put("lon", h.item.lon)
                    .put("detail", h.item.detail).put("km", h.distanceKm)
            })
        }
    internal fun changed() { dirty = true }
    private fun member(): SecureMemberStore = member ?: SecureMemberStore(File(dir, "member"), vault).also { member = it }

    // Above init: start() can connect, and the client's callbacks use these from its own thread.
    private val pings = ConcurrentHashMap<String, Ping>()

    /** Desktop notifications, set by the host. By default nothing is shown. */
    @Volatile var notify: (title: String, body: String) -> Unit = { _, _ -> }

    /** The last time this device asked the group to catch it up; see SyncCodec. */
    @Volatile private var lastSyncAsk = 0L
    /** Request ids some device has already claimed to answer. */
    private val syncClaimed = Collections.synchronizedSet(HashSet<String>())

    init {
        scope.launch {
            while (true) {
                delay(250)
                if (dirty) { dirty = false; runCatching { onChange?.invoke() }.onFailure { log("update failed: $it") } }
            }
        }
        field.start()
        // Check for updates every six hours, starting thirty seconds after launch.
        scope.launch { delay(30_000); while (true) { updater.check(); delay(UPDATE_CHECK_MS) } }
        start()
    }

    /** The version that ran before this one, if the app was just updated. */
    val updatedFrom: String? = store.setting("last_version")
        .also { store.setSetting("last_version", BuildInfo.version) }
        ?.takeIf { it != BuildInfo.version && BuildInfo.version != "dev" }

    /** Connects if this computer is already in a group; used at startup and again once
     *  the vault has been opened. */
    private fun start() {
        if (joined) connect(name!!)
        changed()
    }

    /** The relay's web origin, following the relay this member uses once the vault is open,
     *  so this never disagrees with where requests actually go. */
    fun relayWebBase(): String = InviteLink.webBase(member?.takeIf { vault.state == Vault.State.OPEN }?.relayUrl
        ?: System.getProperty("topokin.relay", "wss://relay.hikerlink.example"))

    /** Set the passphrase for a new vault, then start. */
    fun setPassphrase(passphrase: String) { vault.setPassphrase(passphrase); start() }

    /** Open an existing vault. A wrong passphrase here means the data on this computer
     *  cannot be reached at all. */
    fun unlock(passphrase: String) {
        require(vault.unlock(passphrase)) { "That passphrase doesn't open this computer's TopoKin keys." }
        start()
    }

    /** Discard this computer's keys, chat and name, so the app can start over with a new
     *  passphrase. There is no recovering what was deliberately thrown away. */
    fun resetVault() {
        client?.leave(); client = null
        // The member files hold this installation's keys; the chat and name go with them.
        File(dir, "member").listFiles()?.forEach { it.delete() }; member = null
        store.clearMessages(); store.setSetting("name", null)
        vault.reset()
        changed()
    }

    private fun connect(name: String): GroupClient = client ?: GroupClient(member(), name, scope, log).also { c ->
        c.onChange = ::changed
        c.onWelcome = { askForSync(c) }
        c.onRaw = { frame, raw ->
            if (SyncCodec.isSync(raw)) onSync(c, frame.fromPersonId, frame.toPersonId, raw)
            else {
                val from = c.memberList().find { it.personId == frame.fromPersonId }?.displayName ?: "someone"
                val m = Store.Message(frame.messageId, frame.fromPersonId, from,
                    frame.toPersonId, raw, frame.sentAt, System.currentTimeMillis(), false)
                if (store.add(m)) {
                    changed()
                    if (GroupState.wantsReceipt(m, System.currentTimeMillis())) scope.launch { sendReceipt(c, m) }
                    // Never anything hidden, since those are housekeeping rather than
                    // anything a person would want read out from a notification.
                    if (!TrackerCodec.isHidden(raw)) {
                        val body = ChatCodec.body(TrackerCodec.display(raw))
                        // A notification is not a chat reader: first line only.
                        notify(from + (if (m.toId != null) " (to you)" else ""), body.lineSequence().first().take(120))
                    }
                }
            }
        }
        c.onPosition = { personId, p ->
            store.addPosition(Store.Position(personId, p.lat, p.lon, p.generatedAt, p.horizontalAccuracyM, p.batteryPercent))
            val matched = pings.entries.filter { (_, ping) -> ping.personId == personId && ping.stage in setOf("sent", "acknowledged") && p.generatedAt >= ping.startedAt - 5_000 }
            matched.forEach { (key, ping) -> pings[key] = ping.copy(stage = "new_position") }
        }
        c.onPingAck = { id -> pings[id]?.let { p -> if (p.stage == "sent") { pings[id] = p.copy(stage = "acknowledged"); changed() } } }
        c.onUnreachable = { id -> pings[id]?.let { p -> pings[id] = p.copy(stage = "unreachable"); changed() } }
        client = c
        c.start()
    }

    /** At most once every ten minutes, so a drop-and-reconnect loop can't spam the group. */
    private fun askForSync(c: GroupClient) {
        val now = System.currentTimeMillis()
        if (now - lastSyncAsk < SYNC_ASK_EVERY_MS) return
        lastSyncAsk = now
        // Overlap by five minutes so a line the relay delivered at the same moment can
        // only ever show up twice, never not at all; Store dedupes by its message id.
        val since = ((store.messages(limit = 1).lastOrNull()?.sentAt ?: 0L) - SYNC_MARGIN_MS).coerceAtLeast(0)
        scope.launch {
            // A request that didn't go out leaves the next welcome free to ask again.
            if (!askForSync(c, since)) lastSyncAsk = 0L
        }
    }

    /** @param to null for a message the whole group received, otherwise the device
     *  it was addressed to. */
    private fun onSync(c: GroupClient, from: String, to: String?, text: String) {
        val claimed = SyncCodec.parseClaim(text)
        if (claimed != null) { syncClaimed.add(claimed); return }
        val request = SyncCodec.parseRequest(text)
        if (request != null) {
            val (reqId, since) = request
            scope.launch {
                // Random delay so peers don't all answer at once; only the first claim should land.
                delay(Random.nextLong(0, SYNC_JITTER_MS))
                if (syncClaimed.contains(reqId)) return@launch
                val mine = member().id
                val items = SyncCodec.pick(
                    store.messages().filter { it.toId == null }.map {
                        SyncCodec.Item(it.id, if (it.outgoing) mine else it.fromId, it.sentAt, it.text)
                    }, System.currentTimeMillis(), since
                ).filter { it.authorId != from }
                if (items.isEmpty()) return@launch
                syncClaimed.add(reqId)
                runCatching {
                    c.sendText(SyncCodec.claim(reqId))
                    SyncCodec.answer(reqId, items).forEach { c.sendText(it, from) }
                }.onFailure { log("sync answer failed: $it") }
            }
            return
        }
        val answer = SyncCodec.parseAnswer(text) ?: return
        // Answers only count when they were addressed to this device.
        if (to == null) return
        val mine = member().id
        val names = c.memberList().associate { it.personId to it.displayName }
        var added = 0
        for (item in answer.items) {
            // An answer leaves out the asker's own lines (see the request side above), so
            // an item that names this device as its author is not taken in.
            if (item.authorId == mine) continue
            val ok = store.add(Store.Message(
                item.id, item.authorId, names[item.authorId] ?: "someone",
                null, item.text, item.sentAtMs, System.currentTimeMillis(), false
            ))
            if (ok) added++
        }
        if (added > 0) { log("sync: $added message(s) from ${names[from] ?: from}"); changed() }
    }

    // MARK: - Group

    suspend fun createGroup(name: String) {
        check(vault.state == Vault.State.OPEN) { "Unlock this computer's keys first." }
        val n = name.trim().take(40); require(n.isNotEmpty()) { "Pick a name the group will see." }
        // Wiped before the create, not after, so a group that fails partway through leaves
        // nothing of its old self on this computer for it to inherit.
        store.setSetting("name", n); client?.leave(); client = null; store.clearMessages(); store.clearPositions()
        val c = connect(n)
        try { c.create() } catch (e: Exception) { c.leave(); client = null; throw e } finally { changed() }
    }

    /** Mint an invite; the hours and uses are clamped to 1..168 and 1..20. */
    suspend fun invite(hours: Long, uses: Int): JSONObject {
        val c = client ?: throw IllegalStateException("Not in a group yet.")
        val clampedHours = hours.coerceIn(1, 168)
        val clampedUses = uses.coerceIn(1, 20)
        val link = c.createInvite((clampedHours * 3600), clampedUses).format()
        return JSONObject().put("link", link).put("qr", Qr.dataUrl(link))
            .put("hours", clampedHours).put("uses", clampedUses)
    }

    /** Remove a member from the group. */
    suspend fun removeMember(personId: String) {
        val c = client ?: throw IllegalStateException("Not in a group yet.")
        c.removeMember(personId)
    }

    suspend fun setRole(personId: String, admin: Boolean) {
        val c = client ?: throw IllegalStateException("Not in a group yet.")
        c.setRole(personId, if (admin) Role.ADMIN else Role.MEMBER)
    }

    suspend fun leaveGroup() {
        client?.leaveGroup(); client = null; store.clearMessages(); store.clearPositions(); pings.clear()
        changed()
    }

    fun rename(newName: String) {
        val n = newName.trim().take(40); require(n.isNotEmpty()) { "Pick a name the group will see." }
        store.setSetting("name", n)
        client?.rename(n)
        changed()
    }

    /** Ask a member for a fresh position; marked no_response if nothing came back within a minute. */
    suspend fun ping(personId: String) {
        val c = client ?: throw IllegalStateException("Not in a group yet.")
        // Recorded before it goes out: the relay's "unreachable" can come back before the send returns.
        val id = UUID.randomUUID().toString()
        pings[id] = Ping(personId, "sent", System.currentTimeMillis())
        runCatching { c.ping(personId, id) }.onFailure { pings.remove(id) }.getOrThrow()
        changed()
        scope.launch { delay(PING_TIMEOUT_MS); pings[id]?.takeIf { it.stage == "sent" }?.let { pings[id] = it.copy(stage = "no_response"); changed() } }
    }

    // MARK: - Rally

    /** Set the group's rally point; one is live at a time. */
    suspend fun setRally(lat: Double, lon: Double, name: String, hours: Int = RALLY_HOURS) {
        val readable = name.trim().ifBlank { "here" }.take(40)
        // Clear the one already live first.
        GroupState.rally(store.messages(), System.currentTimeMillis())?.let { sendText(TrackerCodec.rallyCleared(it.getLong("id"))) }
        // Random instead of a counter, so no device needs to be asked what number is next.
        val r = TrackerCodec.RallyPoint(Random.nextLong(1, 0xFFFFFFFFL), lat, lon, System.currentTimeMillis() + hours * 3_600_000L, readable)
        sendText(TrackerCodec.rally(r))
        sharePlace("🚩 Rally: $readable", lat, lon, null)
    }

    suspend fun clearRally() {
        val r = GroupState.rally(store.messages(), System.currentTimeMillis()) ?: return
        sendText(TrackerCodec.rallyCleared(r.getLong("id")))
    }

    // MARK: - Board AI

    /** Pair the Board AI to this group. Creates a single-use invite for the group the
     *  desktop is in and asks the relay's pairing endpoint to turn it into a one-time AI
     *  code. */
    suspend fun aiCode(): JSONObject {
        val c = client ?: throw IllegalStateException("Not in a group yet.")
        val link = c.createInvite(900, 1) // 15-minute code
        val body = JSONObject().put("groupId", link.groupId).put("invite", link.code).put("key", link.key)
        val res = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(relayWebBase() + "/ai/pair"))
                .header("content-type", "application/json").timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        // An error arrives as JSON with an HTTP error status; turn it into one readable
        // string so the desktop can show it.
        val json = runCatching { JSONObject(res.body()) }.getOrDefault(JSONObject())
        when (res.statusCode()) {
            in 200..299 -> Unit
            429 -> throw IllegalStateException("Too many AI codes just now; try again in a few minutes.")
            else -> throw IllegalStateException(
                json.optString("error").ifBlank { "The relay couldn't make a code (HTTP ${res.statusCode()})." }
            )
        }
        return json
    }

    /** Join from a pasted link or code. */
    suspend fun join(link: String, name: String) {
        check(vault.state == Vault.State.OPEN) { "Unlock this computer's keys first." }
        val n = name.trim().take(40); require(n.isNotEmpty()) { "Pick a name the group will see." }
        store.setSetting("name", n); client?.leave(); client = null; store.clearMessages(); store.clearPositions()
        val c = connect(n)
        try { c.join(link) } catch (e: Exception) { c.leave(); client = null; throw e } finally { changed() }
    }

    // MARK: - Messages

    suspend fun sendText(text: String, to: String? = null, replyTo: String? = null) {
        val c = client ?: throw IllegalStateException("Not in a group yet.")
        val words = text.trim().take(2800); if (words.isEmpty()) return
        val quoted = replyTo?.let { r -> store.messages().find { it.id == r } }
        // A reply carries the text it answers; see ChatCodec.
        val body = quoted?.let {
            ChatCodec.reply(if (it.outgoing || it.fromId == member().id) (name ?: "").ifBlank { "Me" } else it.fromName,
                TrackerCodec.display(it.text), words)
        } ?: words
        val id = c.sendText(body, to)
        remember(Store.Message(id, member().id, name ?: "", to, body, System.currentTimeMillis(), System.currentTimeMillis(), true))
    }

    /** Share a named spot, with an optional folder and note, to the group. */
    suspend fun sharePlace(placeName: String, lat: Double, lon: Double, note: String?, folder: String? = null) {
        // Validated before anything is sent.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) throw IllegalArgumentException("That spot isn't on the map.")
        sendText(Coordinates.placeMessage(placeName.trim().take(60).ifEmpty { "Place" }, lat, lon) +
            (folder?.trim()?.takeIf { it.isNotEmpty() }?.let { "\n📁 ${it.take(40)}" } ?: "") +
            (note?.trim()?.takeIf { it.isNotEmpty() }?.let { "\n📝 ${it.take(300)}" } ?: ""))
    }

    /** Text for another app: the name in words, the exact coordinate a map reads, and
     *  two links to the spot.
     *
     *  Built from the relay the group actually uses rather than a constant, so a
     *  self-hosted group shares links that open its own relay. */
    fun shareText(name: String, lat: Double, lon: Double): String {
        val plain = Coordinates.format(lat, lon).replace(" ", "")
        val encoded = URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
        return listOf(name, Coordinates.format(lat, lon),
            "https://maps.google.com/?q=$plain",
            "TopoKin: ${relayWebBase()}/p#$plain,$encoded").joinToString("\n")
    }

    /** Share one of your own saved places to the group, with its name, coordinates,
     *  note and folder. */
    suspend fun shareWaypoint(id: String) {
        library.waypoints().find { it.id == id }?.let { sharePlace(it.name, it.lat, it.lon, it.note, it.folder) }
            ?: throw IllegalArgumentException("That place isn't saved here.")
    }

    // MARK: - Drawings

    /** Drawn here, shared as the same encoded sketch the app draws, fitted to what one
     *  message can carry. Strokes of fewer than two points are dropped. */
    suspend fun sendSketch(note: String, strokes: List<List<Pair<Double, Double>>>) {
        val sketch = Sketch(note.trim().take(80), strokes.map { s -> s.map { LL(it.first, it.second) } }.filter { it.size >= 2 })
        if (sketch.strokes.isEmpty()) throw IllegalArgumentException("Draw something first.")
        sendText(SketchCodec.fitTo(SketchCodec.message(sketch), MAX_SKETCH_BYTES))
    }

    /** One of your own saved routes, shared as a line on the group's map. */
    suspend fun shareRoute(id: String) {
        library.routes().find { it.id == id }?.let { sendSketch(it.name, listOf(it.points)) }
            ?: throw IllegalArgumentException("That route isn't saved here.")
    }

    /** Pull a drawing for everyone; only whoever drew it can do that, everyone else can hide
     *  it on their own screen. */
    suspend fun removeSketch(id: String) {
        val mine = store.messages().find { it.id == id } ?: throw IllegalArgumentException("No such drawing.")
        if (!mine.outgoing && mine.fromId != member().id) throw IllegalArgumentException("Only whoever drew it can remove it for everyone; hide it here instead.")
        sendText(SketchCodec.removal(id))
    }

    // MARK: - Reactions

    /** Put that emoji on the message for everyone, or take it back off if it's the one
     *  already there. Sent as a message of its own, in the same thread as the message. */
    suspend fun react(id: String, emoji: String) {
        val messages = store.messages()
        val m = messages.find { it.id == id } ?: throw IllegalArgumentException("No such message.")
        val mine = member().id
        val current = ChatCodec.reactions(messages.map { ChatCodec.Said(if (it.outgoing) mine else it.fromId, it.sentAt, it.text) })[id]
            ?.entries?.find { mine in it.value }?.key
        sendText(ChatCodec.reaction(id, if (current == emoji) "" else emoji), if (m.toId == null) null
            else if (!m.outgoing && m.fromId != mine) m.fromId else m.toId)
    }

    // MARK: - Deleting messages

    private fun deleted(): Set<String> = store.setting("deleted")?.let { t -> val a = JSONArray(t); (0 until a.length()).map(a::getString).toSet() } ?: emptySet()

    /** Take a message off this computer's chat list. It stays in the store, so anything
     *  else built from it keeps working. */
    fun deleteMessage(id: String) {
        store.setSetting("deleted", JSONArray((deleted() + id).toList()).toString())
        changed()
    }

    // MARK: - Hidden map items

    private fun hidden(): Set<String> = store.setting("hidden")?.let { t -> val a = JSONArray(t); (0 until a.length()).map(a::getString).toSet() } ?: emptySet()

    /** Bring back every shared place or sketch taken off the map. */
    fun unhideAll() {
        store.setSetting("hidden", null)
        changed()
    }

    fun hide(id: String, hide: Boolean = true) {
        store.setSetting("hidden", JSONArray((if (hide) hidden() + id else hidden() - id).toList()).toString())
        changed()
    }

    // MARK: - Insertion

    private fun remember(m: Store.Message) { if (store.add(m)) changed() }

    /** Everything the screen renders, as one JSON object. */
    fun snapshot(): JSONObject {
        val out = JSONObject()
            .put("version", BuildInfo.version).put("units", units)
            .put("update", updater.json())
            // The version this one replaced, if it was just updated.
            .put("updatedFrom", updatedFrom ?: JSONObject.NULL)
            // This machine's own position.
            .put("location", field.json())
            .put("vault", JSONObject().put("state", vault.state.name.lowercase()).put("mode", vault.mode ?: JSONObject.NULL).put("problem", vault.problem ?: JSONObject.NULL))
        if (vault.state != Vault.State.OPEN) return out.put("joined", false)
        val c = client
        val mine = member().id
        val now = System.currentTimeMillis()
        out.put("joined", joined).put("name", name).put("connected", c?.isConnected == true).put("me", mine)
            .put("role", c?.role?.name?.lowercase() ?: JSONObject.NULL)

        val members = c?.memberList().orEmpty().filter { it.active }
        val names = members.associate { it.personId to it.displayName }
        out.put("members", JSONArray(members.map {
            // lastHeard lets the map show when somebody was last heard from.
            JSONObject().put("id", it.personId).put("name", it.displayName).put("online", it.online).put("role", it.role.name.lowercase()).put("lastHeard", it.lastHeardAt ?: JSONObject.NULL)
        }))

        val latest = store.positions(now - TRAIL_MS, mine)
        out.put("positions", JSONArray(c?.positions().orEmpty().mapNotNull { (id, v) ->
            val who = members.find { it.personId == id } ?: return@mapNotNull null
            JSONObject().put("id", id).put("name", who.displayName).put("lat", v.lat).put("lon", v.lon).put("at", v.atMs)
                .put("freshness", GroupState.freshness(now - v.atMs))
                .put("accuracyM", latest[id]?.lastOrNull()?.accuracyM ?: JSONObject.NULL).put("battery", latest[id]?.lastOrNull()?.battery ?: JSONObject.NULL)
        }))
        // The last hour of everyone's path but this device's own.
        out.put("trails", JSONArray(latest.filter { (id, a) -> id != mine && a.size >= 2 }.map { (id, a) ->
            JSONObject().put("id", id).put("points", JSONArray(a.map { JSONArray().put(it.lon).put(it.lat) }))
        }))
        out.put("pings", JSONArray(pings.entries.filter { now - it.value.startedAt < 600_000 }.map { (id, p) ->
            JSONObject().put("id", id).put("personId", p.personId).put("stage", p.stage).put("at", p.startedAt)
        }))

        val places = mutableListOf<JSONObject>(); val sketches = mutableListOf<JSONObject>(); val rows = mutableListOf<JSONObject>()
        val all = store.messages()
        val receipts = GroupState.receipts(all, names)
        val authors = all.associate { it.id to it.fromId }
        // Removal is honoured from the author's own message only: a claimed id from
        // anyone else is just somebody writing that text into their chat, and counting
        // it would let strangers pull other people's drawings off the map.
        val removed = all.mapNotNull { m -> SketchCodec.removedId(m.text)?.takeIf { authors[it] == m.fromId } }.toSet()
        val hidden = hidden()
        val deleted = deleted()
        val reactions = ChatCodec.reactions(all.map { ChatCodec.Said(if (it.outgoing) mine else it.fromId, it.sentAt, it.text) })
        for (m in all) {
            if (TrackerCodec.isHidden(m.text)) continue
            val who = if (m.outgoing || m.fromId == mine) "${m.fromName} (you)" else m.fromName
            val text = TrackerCodec.display(m.text)
            val reply = ChatCodec.parseReply(text)
            val words = reply?.body ?: text
            val base = JSONObject().put("id", m.id).put("from", who).put("fromId", m.fromId).put("at", m.sentAt)
            val s = SketchCodec.parse(words)
            if (s != null) {
                if (m.id !in removed && m.id !in hidden && now - m.sentAt < SKETCH_DAYS * DAY_MS)
                    sketches.add(JSONObject(base.toString()).put("note", s.note).put("mine", m.outgoing || m.fromId == mine)
                        .put("strokes", JSONArray(s.strokes.map { st -> JSONArray(st.map { JSONArray().put(it.lon).put(it.lat) }) })))
            } else if (SketchCodec.removedId(words) == null) {
                Coordinates.parsePlace(words)?.takeIf { m.id !in hidden && now - m.sentAt < PLACE_DAYS * DAY_MS }?.let { p ->
                    val (folder, note) = Coordinates.placeExtras(words)
                    places.add(JSONObject(base.toString())
                        .put("name", p.name ?: "Shared spot").put("lat", p.lat).put("lon", p.lon).put("folder", folder ?: JSONObject.NULL).put("note", note ?: JSONObject.NULL))
                }
            }
            // Deleted here means gone from the list, not from the store: the map items
            // above are still built from it.
            if (m.id !in deleted) rows.add(base.put("text", words).put("snippet", ChatCodec.snippet(text))
                .put("reply", reply?.let { r -> JSONObject().put("name", r.name).put("snippet", r.snippet) } ?: JSONObject.NULL)
                .put("thread", if (m.toId == null) JSONObject.NULL else if (m.outgoing || m.fromId == mine) m.toId else m.fromId)
                .put("reactions", JSONArray().apply { reactions[m.id]?.forEach { (e, who) -> put(JSONObject().put("emoji", e).put("mine", mine in who).put("who", JSONArray(who.map { if (it == mine) "You" else names[it] ?: "someone" }))) } })
                .put("to", m.toId?.let { names[it] ?: "someone" } ?: JSONObject.NULL).put("toId", m.toId ?: JSONObject.NULL)
                .put("mine", m.outgoing || m.fromId == mine).put("got", receipts[m.id]?.let { JSONArray(it) } ?: JSONObject.NULL))
        }
        out.put("places", JSONArray(places)).put("sketches", JSONArray(sketches)).put("messages", JSONArray(rows)).put("hidden", hidden.size)
        out.put("library", library.json())
        out.put("rally", GroupState.rally(all, now) ?: JSONObject.NULL)
        out.put("trackers", GroupState.trackers(all, now))
        out.put("bearings", GroupState.bearings(all, names, mine, now))

        val saved = maps.squares()
        out.put("maps", JSONObject()
            .put("installed", JSONArray(saved.map { it.id }))
            .put("squares", JSONArray(saved.map { s -> JSONObject().put("id", s.id).put("size", s.sizeBytes).put("builtAt", s.builtAt ?: JSONObject.NULL).put("outdated", s.outdated).put("bbox", s.bbox?.let { JSONArray(it) } ?: JSONObject.NULL) }))
            .put("progress", JSONObject().also { o -> maps.progress().forEach { (id, p) ->
                o.put(id, JSONObject().put("state", p.state).put("done", p.doneBytes).put("total", p.totalBytes).put("error", p.error ?: JSONObject.NULL))
            } })
            // The zoom range of the installed terrain, or null when there is none.
            .put("dem", terrain.zooms()?.let { JSONArray().put(it.first).put(it.second) } ?: JSONObject.NULL))
        out.put("satellite", JSONObject().put("saved", JSONArray(satellite.saved())).put("size", satellite.sizeBytes())
            .put("progress", JSONObject().also { o -> satellite.progress().forEach { (id, p) ->
                o.put(id, JSONObject().put("done", p.done).put("total", p.total).put("error", p.error ?: JSONObject.NULL))
            } }))
        return out
    }

    private data class Ping(val personId: String, val stage: String, val startedAt: Long)

    private companion object {
        const val DAY_MS = 86_400_000L
        const val PLACE_DAYS = 7
        const val SKETCH_DAYS = 3
        const val MAX_SKETCH_BYTES = 2800
        const val TRAIL_MS = 3_600_000L
        const val PING_TIMEOUT_MS = 60_000L
        const val RALLY_HOURS = 3
        const val UPDATE_CHECK_MS = 21_600_000L // six hours

        /** Five minutes behind the newest line already held, so the boundary never drops one. */
        const val SYNC_MARGIN_MS = 300_000L
        /** How often a device may ask again; a drop-and-reconnect loop must not spam the group. */
        const val SYNC_ASK_EVERY_MS = 600_000L
        /** The upper bound of the random wait before answering a sync request. */
        const val SYNC_JITTER_MS = 4_000L

        val SEARCH_URL = Regex("/maps/file/(c\\d{1,4}_\\d{1,4})/search\\.json$")
    }
}
