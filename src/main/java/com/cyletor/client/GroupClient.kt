package com.cyletor.client

import com.cyletor.cloud.protocol.GroupCrypto
import com.cyletor.cloud.protocol.InviteLink
import com.cyletor.cloud.protocol.Role
import com.cyletor.cloud.protocol.WirePosition
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * One installation's link to its group through the relay. It proves the member's key on every
 * connect, reconnects with backoff while started, and seals every line with the group key, so the
 * relay routes what it cannot read.
 */
class GroupClient(
    private val member: MemberStore,
    @Volatile private var name: String,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit,
) {
    /** Who sent a line, to whom (null: the whole group), its id, and the sender's clock when sent. */
    data class Frame(val fromPersonId: String, val toPersonId: String?, val messageId: String, val sentAt: Long)
    data class Member(
        val personId: String, val displayName: String, val role: Role,
        val active: Boolean, val online: Boolean, val lastHeardAt: Long?,
    )
    data class Position(val lat: Double, val lon: Double, val atMs: Long)

    @Volatile var onChange: () -> Unit = {}
    /** After each hello that finds this member in a group, and after create and join. */
    @Volatile var onWelcome: () -> Unit = {}
    @Volatile var onRaw: (Frame, String) -> Unit = { _, _ -> }
    @Volatile var onPosition: (String, WirePosition) -> Unit = { _, _ -> }
    @Volatile var onPingAck: (String) -> Unit = {}
    /** With the id of a ping (or direct line) whose recipient was offline. */
    @Volatile var onUnreachable: (String) -> Unit = {}

    private class Conn(val url: String, val socket: WebSocket) {
        private val lock = Mutex()
        /** The JDK's WebSocket takes one send at a time. */
        suspend fun send(o: JSONObject) { lock.withLock { socket.sendText(o.toString(), true).await() } }
    }

    private val http = HttpClient.newHttpClient()
    /** Set once the relay has welcomed this connection. */
    private val conn = MutableStateFlow<Conn?>(null)
    private val replies = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private val fixes = ConcurrentHashMap<String, Position>()
    private val heard = ConcurrentHashMap<String, Long>()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var roster = emptyList<Member>()
    /** The relay a create or join asked for, ahead of the member's own. */
    @Volatile private var target: String? = null
    @Volatile private var trying: String? = null
    @Volatile private var loop: Job? = null
    @Volatile private var attempt: Job? = null
    @Volatile private var welcomed = false
    /** While a create or join runs, hello leaves the old group out: its lines must not land in the new one. */
    @Volatile private var moving = false

    val isConnected: Boolean get() = conn.value != null
    /** This member's role, or null outside a group or once removed. */
    val role: Role? get() = roster.find { it.personId == member.id && it.active }?.role

    /** The relay's roster, with last-heard times brought forward by lines heard since. */
    fun memberList(): List<Member> = roster.map { m ->
        heard[m.personId]?.takeIf { it > (m.lastHeardAt ?: 0) }?.let { m.copy(lastHeardAt = it) } ?: m
    }

    /** The latest position heard from each member. */
    fun positions(): Map<String, Position> = HashMap(fixes)

    private fun home() = member.relayUrl ?: System.getProperty("topokin.relay") ?: DEFAULT_RELAY

    /** Connects, and keeps reconnecting (1 s doubling to 30 s) until [leave]. */
    fun start() {
        if (loop?.isActive == true) return
        loop = scope.launch {
            var wait = 1_000L
            while (isActive) {
                val url = target ?: home()
                trying = url
                attempt = launch {
                    runCatching { session(url) }
                        .onFailure { if (it !is CancellationException) log("relay $url: ${it.message ?: it}") }
                }
                attempt?.join()
                if (welcomed) { welcomed = false; wait = 1_000L }
                withTimeoutOrNull(wait) { wake.receive() }
                wait = (wait * 2).coerceAtMost(30_000L)
            }
        }
    }

    /** Disconnects and stays so; the membership is kept. */
    fun leave() {
        loop?.cancel(); loop = null
        conn.value?.socket?.abort()
    }

    fun rename(name: String) {
        this.name = name
        conn.value?.let { c -> scope.launch { runCatching { c.send(JSONObject().put("t", "rename").put("name", name)) } } }
    }

    /** A new group on the member's relay, with this member its admin. */
    suspend fun create() = move(home(), JSONObject().put("t", "create")) { r, url ->
        member.relayUrl = url; member.groupId = r.getString("groupId"); member.groupKey = GroupCrypto.newKey()
    }

    suspend fun join(link: String) {
        val inv = InviteLink.parse(link) ?: throw IllegalArgumentException("That isn't a TopoKin invite link.")
        move(inv.relay, JSONObject().put("t", "join").put("groupId", inv.groupId).put("code", inv.code)) { _, url ->
            member.relayUrl = url; member.groupId = inv.groupId; member.groupKey = GroupCrypto.decodeKey(inv.key)
        }
    }

    /** Into a group on [url]; [keep] stores it once the relay agrees. */
    private suspend fun move(url: String, q: JSONObject, keep: (JSONObject, String) -> Unit) {
        moving = true
        try {
            val r = request(q.put("name", name), url)
            keep(r, url)
            fixes.clear(); heard.clear()
            welcome(r)
        } finally {
            moving = false
        }
    }

    /** The relay keeps the code, its expiry and uses; the key goes only into the link. */
    suspend fun createInvite(seconds: Long, uses: Int): InviteLink {
        val key = member.groupKey ?: throw IllegalStateException("Not in a group yet.")
        val r = request(JSONObject().put("t", "invite").put("seconds", seconds).put("uses", uses))
        return InviteLink(home(), r.getString("groupId"), r.getString("code"), GroupCrypto.encodeKey(key))
    }

    /** Admins only; the relay refuses anyone else. */
    suspend fun removeMember(id: String) { request(JSONObject().put("t", "remove").put("id", id)) }

    /** Admins only; the relay refuses anyone else. */
    suspend fun setRole(id: String, role: Role) {
        request(JSONObject().put("t", "role").put("id", id).put("role", role.name.lowercase()))
    }

    /** Leave for good: the relay drops this member (when it can be reached), and this
     *  installation forgets the group and its key either way. */
    suspend fun leaveGroup() {
        if (isConnected) runCatching { request(JSONObject().put("t", "leave")) }.onFailure { log("leaving: ${it.message}") }
        member.groupId = null; member.groupKey = null
        leave(); roster = emptyList(); fixes.clear()
    }

    /** Returns the ping's id; [onPingAck] or [onUnreachable] follows with it. */
    suspend fun ping(personId: String): String =
        UUID.randomUUID().toString().also { id -> post(JSONObject().put("k", "ping").put("id", id), personId, id) }

    /** Returns the message id. */
    suspend fun sendText(text: String, to: String? = null): String = UUID.randomUUID().toString().also { id ->
        post(JSONObject().put("k", "text").put("id", id).put("sentAt", System.currentTimeMillis()).put("text", text), to, id)
    }

    suspend fun sendPosition(p: WirePosition) = post(JSONObject().put("k", "pos").put("p", p.toJson()), null)

    /** Seals [body] for the group (or for [to] alone) and hands it to the relay. */
    private suspend fun post(body: JSONObject, to: String?, rid: String = UUID.randomUUID().toString()) {
        val c = conn.value ?: throw IllegalStateException("Not connected to the relay.")
        val key = member.groupKey; val group = member.groupId
        check(key != null && group != null && role != null) { "Not in a group." }
        c.send(JSONObject().put("t", "send").put("rid", rid).put("to", to)
            .put("data", GroupCrypto.seal(key, body.toString(), context(group, member.id, to))))
    }

    /** One request and the relay's answer (an error answer throws). A [url] first moves the
     *  connection to that relay. */
    private suspend fun request(q: JSONObject, url: String? = null): JSONObject {
        val c = if (url == null) conn.value ?: throw IllegalStateException("Not connected to the relay.") else {
            target = url
            if (trying != url) attempt?.cancel()
            wake.trySend(Unit)
            start()
            withTimeoutOrNull(15_000) { conn.first { it?.url == url } }
                ?: throw IllegalStateException("Couldn't reach the relay at $url.")
        }
        val rid = UUID.randomUUID().toString()
        val answer = CompletableDeferred<JSONObject>().also { replies[rid] = it }
        try {
            c.send(q.put("rid", rid))
            val r = withTimeoutOrNull(15_000) { answer.await() } ?: throw IllegalStateException("The relay didn't answer.")
            if (r.optString("t") == "error") throw IllegalStateException(r.optString("error"))
            return r
        } finally {
            replies.remove(rid)
        }
    }

    private suspend fun session(url: String) {
        val inbox = Channel<String>(Channel.UNLIMITED)
        val socket = http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10))
            .buildAsync(URI(url), Inbox(inbox)).await()
        val c = Conn(url, socket)
        try {
            for (text in inbox) runCatching { handle(c, JSONObject(text)) }.onFailure {
                if (it is CancellationException) throw it
                log("relay line not handled: $it")
            }
        } finally {
            socket.abort()
            replies.values.forEach { it.completeExceptionally(IllegalStateException("Lost the relay.")) }
            if (conn.compareAndSet(c, null)) onChange()
        }
    }

    private suspend fun handle(c: Conn, m: JSONObject) {
        val rid: String? = m.optString("rid", null)
        if (rid != null) replies.remove(rid)?.let { it.complete(m); return }
        when (m.optString("t")) {
            // The relay's nonce, signed, proves this member holds the key its id comes from.
            "challenge" -> c.send(JSONObject().put("t", "hello").put("name", name).put("groupId", if (moving) null else member.groupId)
                .put("key", b64(member.keys.public.encoded))
                .put("sig", b64(member.signer.sign(m.getString("nonce").toByteArray()))))
            "welcome" -> { conn.value = c; welcomed = true; welcome(m) }
            "roster" -> { roster = members(m); onChange() }
            "frame" -> frame(m)
            "unreachable" -> onUnreachable(m.getString("rid"))
            "error" -> log("relay: ${m.optString("error")}")
        }
    }

    private fun welcome(m: JSONObject) {
        roster = members(m)
        if (m.has("groupId")) onWelcome()
        onChange()
    }

    private suspend fun frame(m: JSONObject) {
        val from = m.getString("from")
        val to: String? = m.optString("to", null)
        val key = member.groupKey ?: return
        val group = member.groupId ?: return
        val o = runCatching { JSONObject(GroupCrypto.open(key, m.getString("data"), context(group, from, to))) }
            .getOrElse { log("a line from $from could not be opened"); return }
        heard[from] = System.currentTimeMillis()
        when (o.getString("k")) {
            "text" -> onRaw(Frame(from, to, o.getString("id"), o.getLong("sentAt")), o.getString("text"))
            "pos" -> WirePosition.fromJson(o.getJSONObject("p")).let { p ->
                fixes[from] = Position(p.lat, p.lon, p.generatedAt)
                onPosition(from, p); onChange()
            }
            // No location lives here, so the answer is the acknowledgement alone.
            "ping" -> post(JSONObject().put("k", "ack").put("id", o.getString("id")), from)
            "ack" -> onPingAck(o.getString("id"))
        }
    }

    private fun members(m: JSONObject): List<Member> = m.optJSONArray("members")?.let { a ->
        (0 until a.length()).map { i ->
            a.getJSONObject(i).run {
                Member(getString("id"), getString("name"), Role.valueOf(getString("role").uppercase()),
                    getBoolean("active"), getBoolean("online"), optLong("lastHeard").takeIf { it > 0 })
            }
        }
    } ?: emptyList()

    /** Collects whole text messages for the session loop. */
    private class Inbox(private val out: Channel<String>) : WebSocket.Listener {
        private val buf = StringBuilder()
        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            buf.append(data)
            if (last) { out.trySend(buf.toString()); buf.setLength(0) }
            ws.request(1)
            return null
        }
        override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? { out.close(); return null }
        override fun onError(ws: WebSocket, error: Throwable) { out.close(error) }
    }

    private companion object {
        const val DEFAULT_RELAY = "wss://relay.hikerlink.example"
        fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        /** What a sealed line is bound to: group, sender and recipient ("*" for everyone). */
        fun context(group: String, from: String, to: String?) = "$group|$from|${to ?: "*"}"
    }
}
