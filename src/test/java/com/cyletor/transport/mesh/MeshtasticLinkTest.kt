/*
 * Runs a MeshtasticLink against an in-memory radio that answers each want_config write with canned
 * FromRadio frames. The link must stay CONFIGURING until a config-complete frame carries its own
 * nonce, then go UP. It keeps its own position and each heard node's position, battery and times,
 * updating them from later packets. A pipe failure turns into FAILED with the pipe's message as
 * the problem.
 */
package com.cyletor.transport.mesh

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class MeshtasticLinkTest {
    /**
     * Turns hex text into bytes, two characters per byte.
     */
    private fun bytes(h: String) = ByteArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /** A radio in memory: [answer] gives the FromRadio frames for each want_config nonce. */
    private class FakePipe(val answer: (Long) -> List<ByteArray>) : RadioPipe {
        override val state = MutableStateFlow<RadioPipe.State>(RadioPipe.State.Closed)
        override val fromNum = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
        val written = CopyOnWriteArrayList<ByteArray>()
        val frames = ConcurrentLinkedQueue<ByteArray>()
        var nonce = 0L
        override fun open() { state.value = RadioPipe.State.Connected }
        override fun close() { state.value = RadioPipe.State.Closed }
        override suspend fun write(toRadio: ByteArray): Boolean {
            written += toRadio
            (MeshtasticProto.fields(toRadio)[3] as? Long)?.let { nonce = it; answer(it).forEach(::push) }
            return true
        }
        /**
         * Queues the frame and signals fromNum.
         */
        fun push(b: ByteArray) { frames += b; fromNum.tryEmit(Unit) }
        /**
         * Gives an empty array when nothing is queued.
         */
        override suspend fun read() = frames.poll() ?: ByteArray(0)
    }

    // FromRadio frames written by @meshtastic/protobufs 2.7.18.
    private val myInfo = bytes("08051a0608d487cb8d0a") // my_node_num 0xa1b2c3d4
    private val ownNode = bytes("0805222208d487cb8d0a1a1a0dc0dcd1eb15a89f215a18f4ffffffffffffffff012500f15365")
    private val other = bytes("08052229081112031201781a120d682fed1b1560d66cb718c00c2564f153652dc8f153653207084d159a997940")
    private val noFix = bytes("0805221808121a0f0d00000000150000000025050000002d2cf25365")
    private val posPacket = bytes("080512290d1100000015ffffffff22130803120f0dc044ee1b15a06c6eb72590f2536535090000003d9af25365")
    private val battery = bytes("080512280d1100000015ffffffff22120843120e0df4f2536512070846153333734035090000003dfef25365")
    private val envMetrics = bytes("080512260d1200000015ffffffff22100843120c0d58f353651a050d0000a04135090000003d62f35365")
    private val ownPacket = bytes("080512290dd4c3b2a115ffffffff22130803120f0d8087daeb15004a1f5a25bcf3536535090000003dc6f35365")

    /**
     * A frame whose only field is 7, set to the nonce.
     */
    private fun complete(nonce: Long) = MeshtasticProto.varint(7, nonce)

    @Test
    fun `takes the radio's config and keeps what it hears`() = runBlocking {
        // The first answer ends on another session's config_complete_id, which must not count.
        val pipe = FakePipe { n -> listOf(myInfo, ownNode, other, noFix, complete(n + 1)) }
        val scope = CoroutineScope(Dispatchers.Default)
        val link = MeshtasticLink(pipe, scope, RadioLog())
        link.start()
        // Nodes are taken in before configuration completes.
        withTimeout(5_000) { link.heardNodes.first { it.size == 2 } }
        delay(200)
        // The delay gives a wrong-nonce completion time to be acted on, so CONFIGURING here shows
        // it was ignored.
        assertEquals(LinkStatus.CONFIGURING, link.status.value)
        // Completion with the nonce the link actually sent.
        pipe.push(complete(pipe.nonce))
        withTimeout(5_000) { link.status.first { it == LinkStatus.UP } }

        assertEquals(MeshtasticLink.Position(-33.8568, 151.2153, -12, 1_700_000_000), link.ownPosition.value)
        val heard = link.heardNodes.value
        assertEquals(
            MeshtasticLink.Node(MeshtasticLink.Position(46.8529, -121.7604, 1600, 1_700_000_100), 1_700_000_200_000, MeshtasticLink.Battery(77), 1_700_000_200_000),
            heard[0x11],
        )
        // Node 0x12 is known but has no position.
        assertNull(heard[0x12]!!.position)

        listOf(posPacket, battery, envMetrics, ownPacket).forEach(pipe::push)
        // The own packet was pushed last; its time showing up is the point to check the others.
        withTimeout(5_000) { link.ownPosition.first { it?.timeSec == 1_700_000_700L } }
        val after = link.heardNodes.value
        assertEquals(
            MeshtasticLink.Node(MeshtasticLink.Position(46.86, -121.75, null, 1_700_000_400), 1_700_000_510_000, MeshtasticLink.Battery(70), 1_700_000_500_000),
            after[0x11],
        )
        // Environment telemetry carries no battery: only the time heard moves.
        assertEquals(MeshtasticLink.Node(null, 1_700_000_610_000, null, 0), after[0x12])
        // The link is stopped before its scope is cancelled.
        link.stop()
        scope.cancel()
    }

    @Test
    fun `won't set up a radio that hasn't answered, and reports why the pipe failed`() = runBlocking {
        val pipe = FakePipe { emptyList() }
        val scope = CoroutineScope(Dispatchers.Default)
        val link = MeshtasticLink(pipe, scope, RadioLog())
        link.start()
        withTimeout(5_000) { link.status.first { it == LinkStatus.CONFIGURING } }
        // setUp before configuration completes throws IllegalStateException.
        assertTrue(runCatching { link.setUp("TopoKin", ByteArray(32), "A" to "A") }.exceptionOrNull() is IllegalStateException)
        // The failure text from the pipe becomes the link's problem.
        pipe.state.value = RadioPipe.State.Failed("The radio was unplugged.")
        withTimeout(5_000) { link.status.first { it == LinkStatus.FAILED } }
        assertEquals("The radio was unplugged.", link.problem.value)
        scope.cancel()
    }
}
