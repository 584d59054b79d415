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
        suspend fun send(message: JSONObject) {
            lock.withLock { socket.sendText(message.toString(), true).await() }
        }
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
    fun memberList(): List<Member> = roster.map { person ->
        val heardAt = heard[person.personId]?.takeIf { it > (person.lastHeardAt ?: 0) }
        if (heardAt != null) person.copy(lastHeardAt = heardAt) else person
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
                // A session that got as far as a welcome starts the backoff over.
                if (welcomed) {
                    welcomed = false
                    wait = 1_000L
                }
                withTimeoutOrNull(wait) { wake.receive() }
                wait = (wait * 2).coerceAtMost(30_000L)
            }
        }
    }

    /** Disconnects and stays so; the membership is kept. */
    fun leave() {
        loop?.cancel()
        loop = null
        conn.value?.socket?.abort()
    }

    fun rename(name: String) {
        this.name = name
        val connection = conn.value ?: return
        scope.launch { runCatching { connection.send(JSONObject().put("t", "rename").put("name", name)) } }
    }

    /** A new group on the member's relay, with this member its admin. */
    suspend fun create() = move(home(), JSONObject().put("t", "create")) { reply, url ->
        member.relayUrl = url
        member.groupId = reply.getString("groupId")
        member.groupKey = GroupCrypto.newKey()
    }

    suspend fun join(link: String) {
        val invite = InviteLink.parse(link) ?: throw IllegalArgumentException("That isn't a TopoKin invite link.")
        val query = JSONObject().put("t", "join").put("groupId", invite.groupId).put("code", invite.code)
        move(invite.relay, query) { _, url ->
            member.relayUrl = url
            member.groupId = invite.groupId
            member.groupKey = GroupCrypto.decodeKey(invite.key)
        }
    }

    /** Into a group on [url]; [keep] stores it once the relay agrees. */
    private suspend fun move(url: String, query: JSONObject, keep: (JSONObject, String) -> Unit) {
        moving = true
        try {
            val reply = request(query.put("name", name), url)
            keep(reply, url)
            // Positions and last-heard times belong to the group being left.
            fixes.clear()
            heard.clear()
            welcome(reply)
        } finally {
            moving = false
        }
    }

    /** The relay keeps the code, its expiry and uses; the key goes only into the link. */
    suspend fun createInvite(seconds: Long, uses: Int): InviteLink {
        val key = member.groupKey ?: throw IllegalStateException("Not in a group yet.")
        val reply = request(JSONObject().put("t", "invite").put("seconds", seconds).put("uses", uses))
        return InviteLink(home(), reply.getString("groupId"), reply.getString("code"), GroupCrypto.encodeKey(key))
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
        if (isConnected) {
            runCatching { request(JSONObject().put("t", "leave")) }.onFailure { log("leaving: ${it.message}") }
        }
        member.groupId = null
        member.groupKey = null
        leave()
        roster = emptyList()
        fixes.clear()
    }

    /** [onPingAck] or [onUnreachable] follows with [id], maybe before this returns. */
    suspend fun ping(personId: String, id: String) = post(JSONObject().put("k", "ping").put("id", id), personId, id)

    /** Returns the message id. */
    suspend fun sendText(text: String, to: String? = null): String = UUID.randomUUID().toString().also { id ->
        val body = JSONObject().put("k", "text").put("id", id).put("sentAt", System.currentTimeMillis())
            .put("text", text)
        post(body, to, id)
    }

    suspend fun sendPosition(position: WirePosition) =
        post(JSONObject().put("k", "pos").put("p", position.toJson()), null)

    /** Seals [body] for the group (or for [to] alone) and hands it to the relay. */
    private suspend fun post(body: JSONObject, to: String?, requestId: String = UUID.randomUUID().toString()) {
        val connection = conn.value ?: throw IllegalStateException("Not connected to the relay.")
        val key = member.groupKey
        val group = member.groupId
        check(key != null && group != null && role != null) { "Not in a group." }
        connection.send(JSONObject().put("t", "send").put("rid", requestId).put("to", to)
            .put("data", GroupCrypto.seal(key, body.toString(), context(group, member.id, to))))
    }

    /** One request and the relay's answer (an error answer throws). A [url] first moves the
     *  connection to that relay. */
    private suspend fun request(query: JSONObject, url: String? = null): JSONObject {
        val connection = if (url == null) {
            conn.value ?: throw IllegalStateException("Not connected to the relay.")
        } else {
            target = url
            // A session already trying another relay is cut short, and the loop woken from its wait.
            if (trying != url) attempt?.cancel()
            wake.trySend(Unit)
            start()
            withTimeoutOrNull(15_000) { conn.first { it?.url == url } }
                ?: throw IllegalStateException("Couldn't reach the relay at $url.")
        }
        val requestId = UUID.randomUUID().toString()
        val answer = CompletableDeferred<JSONObject>().also { replies[requestId] = it }
        try {
            connection.send(query.put("rid", requestId))
            val reply = withTimeoutOrNull(15_000) { answer.await() }
                ?: throw IllegalStateException("The relay didn't answer.")
            if (reply.optString("t") == "error") throw IllegalStateException(reply.optString("error"))
            return reply
        } finally {
            replies.remove(requestId)
        }
    }

    private suspend fun session(url: String) {
        val inbox = Channel<String>(Channel.UNLIMITED)
        val socket = http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10))
            .buildAsync(URI(url), Inbox(inbox)).await()
        val connection = Conn(url, socket)
        try {
            for (text in inbox) runCatching { handle(connection, JSONObject(text)) }.onFailure {
                if (it is CancellationException) throw it
                log("relay line not handled: $it")
            }
        } finally {
            socket.abort()
            replies.values.forEach { it.completeExceptionally(IllegalStateException("Lost the relay.")) }
            if (conn.compareAndSet(connection, null)) onChange()
        }
    }

    private suspend fun handle(connection: Conn, message: JSONObject) {
        val requestId: String? = message.optString("rid", null)
        // An answer to a request goes to whoever waits for it; an unreachable notice is read below.
        val waiting = requestId?.let { replies.remove(it) }
        if (waiting != null) {
            waiting.complete(message)
            return
        }
        when (message.optString("t")) {
            // The relay's nonce, signed, proves this member holds the key its id comes from.
            "challenge" -> connection.send(JSONObject().put("t", "hello").put("name", name)
                .put("groupId", if (moving) null else member.groupId)
                .put("key", b64(member.keys.public.encoded))
                .put("sig", b64(member.signer.sign(message.getString("nonce").toByteArray()))))
            "welcome" -> {
                conn.value = connection
                welcomed = true
                welcome(message)
            }
            "roster" -> {
                roster = members(message)
                onChange()
            }
            "frame" -> frame(message)
            "unreachable" -> onUnreachable(message.getString("rid"))
            "error" -> log("relay: ${message.optString("error")}")
        }
    }

    private fun welcome(message: JSONObject) {
        roster = members(message)
        if (message.has("groupId")) onWelcome()
        onChange()
    }

    private suspend fun frame(message: JSONObject) {
        val from = message.getString("from")
        val to: String? = message.optString("to", null)
        val key = member.groupKey ?: return
        val group = member.groupId ?: return
        val body = runCatching {
            JSONObject(GroupCrypto.open(key, message.getString("data"), context(group, from, to)))
        }.getOrElse {
            log("a line from $from could not be opened")
            return
        }
        heard[from] = System.currentTimeMillis()
        when (body.getString("k")) {
            "text" -> onRaw(Frame(from, to, body.getString("id"), body.getLong("sentAt")), body.getString("text"))
            "pos" -> {
                val position = WirePosition.fromJson(body.getJSONObject("p"))
                fixes[from] = Position(position.lat, position.lon, position.generatedAt)
                onPosition(from, position)
                onChange()
            }
            // No location lives here, so the answer is the acknowledgement alone.
            "ping" -> post(JSONObject().put("k", "ack").put("id", body.getString("id")), from)
            "ack" -> onPingAck(body.getString("id"))
        }
    }

    private fun members(message: JSONObject): List<Member> = message.optJSONArray("members")?.let { list ->
        (0 until list.length()).map { i ->
            list.getJSONObject(i).run {
                Member(getString("id"), getString("name"), Role.valueOf(getString("role").uppercase()),
                    getBoolean("active"), getBoolean("online"), optLong("lastHeard").takeIf { it > 0 })
            }
        }
    } ?: emptyList()

    /** Collects whole text messages for the session loop. */
    private class Inbox(private val out: Channel<String>) : WebSocket.Listener {
        /** A message may arrive in parts; they gather here until the last. */
        private val partial = StringBuilder()

        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            partial.append(data)
            if (last) {
                out.trySend(partial.toString())
                partial.setLength(0)
            }
            ws.request(1)
            return null
        }

        override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? {
            out.close()
            return null
        }

        override fun onError(ws: WebSocket, error: Throwable) {
            out.close(error)
        }
    }

    private companion object {
        const val DEFAULT_RELAY = "wss://relay.hikerlink.example"
        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        /** What a sealed line is bound to: group, sender and recipient ("*" for everyone). */
        fun context(group: String, from: String, to: String?) = "$group|$from|${to ?: "*"}"
    }
}
