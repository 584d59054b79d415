package com.cyletor.client

import com.cyletor.StubRelay
import com.cyletor.cloud.protocol.Auth
import com.cyletor.cloud.protocol.Role
import com.cyletor.cloud.protocol.WirePosition
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GroupClientTest {
    class Mem(override var relayUrl: String?) : MemberStore {
        override var groupId: String? = null
        override var groupKey: ByteArray? = null
        override val keys = MemberStore.newKeys()
        override val signer = MemberStore.signerFor(keys)
        override val id = Auth.keyId(keys.public.encoded)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One installation; only the first of a group knows the relay before joining. */
    inner class Peer(name: String, val m: Mem = Mem(null)) {
        val c = GroupClient(m, name, scope) {}
        val said = CopyOnWriteArrayList<Pair<GroupClient.Frame, String>>()
        val acks = CopyOnWriteArrayList<String>()
        val unreachable = CopyOnWriteArrayList<String>()
        @Volatile var welcomes = 0
        init {
            c.onRaw = { f, t -> said += f to t }
            c.onPingAck = { acks += it }
            c.onUnreachable = { unreachable += it }
            c.onWelcome = { welcomes++ }
            c.start()
        }
        fun texts() = said.map { it.second }
        fun seen(p: Peer) = c.memberList().find { it.personId == p.m.id }
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 8_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(20) }
    }

    /** Ann creates a group and the others join by one invite. */
    private fun group(vararg names: String): List<Peer> = runBlocking {
        val a = Peer("Ann", Mem(relay.ws)).also { it.c.create() }
        val link = a.c.createInvite(600, names.size).format()
        listOf(a) + names.map { n -> Peer(n).also { it.c.join(link) } }
    }

    @AfterEach fun stop() = scope.cancel()

    @Test fun `members create, invite and join, then send to the group and to one another`() = runBlocking<Unit> {
        val (a, b, c) = group("Bo", "Cy")
        assertEquals(listOf(a.m.groupId, relay.ws), listOf(b.m.groupId, b.m.relayUrl))
        assertTrue(a.m.groupKey!!.contentEquals(c.m.groupKey))
        assertEquals(listOf(Role.ADMIN, Role.MEMBER), listOf(a.c.role, b.c.role))
        assertTrue(b.welcomes > 0)
        until("all online") { a.c.memberList().count { it.online } == 3 }
        val id = a.c.sendText("hi")
        until("group line") { b.texts() == listOf("hi") && c.texts() == listOf("hi") }
        assertEquals(GroupClient.Frame(a.m.id, null, id, b.said[0].first.sentAt), b.said[0].first)
        b.c.sendText("psst", a.m.id)
        b.c.sendText("after")
        until("direct line") { a.texts() == listOf("psst", "after") && c.texts() == listOf("hi", "after") }
        assertEquals(a.m.id, a.said[0].first.toPersonId)
        a.c.sendPosition(WirePosition(46.5, 8.1, null, 12.0, 80, null, null, 1_000L, false))
        until("position") { b.c.positions()[a.m.id] == GroupClient.Position(46.5, 8.1, 1_000L) }
    }

    @Test fun `only admins change roles and remove members`() = runBlocking<Unit> {
        val (a, b, c) = group("Bo", "Cy")
        assertTrue(assertThrows<IllegalStateException> { runBlocking { b.c.removeMember(c.m.id) } }.message!!.contains("admin"))
        assertThrows<IllegalStateException> { runBlocking { b.c.setRole(b.m.id, Role.ADMIN) } }
        a.c.setRole(b.m.id, Role.ADMIN)
        until("promotion") { b.c.role == Role.ADMIN }
        b.c.removeMember(c.m.id)
        until("removal") { c.c.role == null && a.seen(c)?.active == false }
        assertThrows<IllegalStateException> { runBlocking { c.c.sendText("still here?") } }
    }

    @Test fun `a ping is answered, or unreachable while the member is offline`() = runBlocking<Unit> {
        val (a, b) = group("Bo")
        val id = a.c.ping(b.m.id)
        until("ack") { a.acks == listOf(id) }
        b.c.leave()
        until("offline") { a.seen(b)?.online == false }
        val gone = a.c.ping(b.m.id)
        until("unreachable") { a.unreachable == listOf(gone) }
        // Back with the same key: the relay knows the member again.
        val again = Peer("Bo", b.m)
        until("back") { again.c.role == Role.MEMBER && a.seen(b)?.online == true && again.welcomes == 1 }
    }

    @Test fun `invites expire and run out, also when paired to the Board AI`() = runBlocking<Unit> {
        val (a) = group()
        val b = Peer("Bo")
        val expired = a.c.createInvite(0, 5).format()
        assertTrue(assertThrows<IllegalStateException> { runBlocking { b.c.join(expired) } }.message!!.contains("expired"))
        val once = a.c.createInvite(60, 1)
        fun pair(groupId: String) = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${relay.http}/ai/pair")).POST(HttpRequest.BodyPublishers.ofString(
                JSONObject().put("groupId", groupId).put("invite", once.code).put("key", once.key).toString())).build(),
            HttpResponse.BodyHandlers.ofString())
        assertEquals(404, pair("nope").statusCode())
        val ok = pair(once.groupId)
        assertEquals(200, ok.statusCode())
        assertEquals(8, JSONObject(ok.body()).getString("code").length)
        assertEquals(410, pair(once.groupId).statusCode())
        assertTrue(assertThrows<IllegalStateException> { runBlocking { b.c.join(once.format()) } }.message!!.contains("used up"))
        assertNull(b.m.groupId)
    }

    @Test fun `leaving the group for good forgets it here and at the relay`() = runBlocking<Unit> {
        val (a, b) = group("Bo")
        b.c.leaveGroup()
        assertEquals(listOf(null, null), listOf(b.m.groupId, b.m.groupKey))
        until("gone") { a.seen(b)?.active == false && !b.c.isConnected }
    }

    companion object {
        lateinit var relay: StubRelay
        @JvmStatic @BeforeAll fun up() { relay = StubRelay() }
        @JvmStatic @AfterAll fun down() = relay.close()
    }
}
