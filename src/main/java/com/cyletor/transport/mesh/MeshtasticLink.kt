package com.cyletor.transport.mesh

import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Talks to one Meshtastic radio as its client app: asks for its configuration, learns its
 * own node number and position, and keeps what it hears of the other nodes (position and
 * battery). Reads are woken by [RadioPipe.fromNum] and also made every few seconds, for a
 * Bluetooth link whose notifications didn't turn on.
 */
class MeshtasticLink(
    private val pipe: RadioPipe,
    private val scope: CoroutineScope,
    private val log: RadioLog,
) {
    /** A fix as the radio gives it; [timeSec] is 0 when the radio sent no time. */
    data class Position(val lat: Double, val lon: Double, val altitudeM: Int?, val timeSec: Long)

    /** Meshtastic's battery level: percent, 101 meaning on external power. */
    data class Battery(val level: Int)

    /** Another node as heard by the radio; times are epoch milliseconds, 0 when unknown. */
    data class Node(val position: Position?, val lastHeardMs: Long, val battery: Battery?, val batteryAtMs: Long)

    private val _status = MutableStateFlow(LinkStatus.OFF)
    val status = _status.asStateFlow()
    private val _problem = MutableStateFlow<String?>(null)
    val problem = _problem.asStateFlow()
    private val _own = MutableStateFlow<Position?>(null)
    val ownPosition = _own.asStateFlow()
    private val _heard = MutableStateFlow<Map<Long, Node>>(emptyMap())
    val heardNodes = _heard.asStateFlow()

    @Volatile private var myNum: Long? = null
    @Volatile private var nonce = 0L
    /** When the config was asked for or last answered in part; a silent radio is asked again. */
    @Volatile private var configAt = 0L
    @Volatile private var wroteAt = 0L
    private var job: Job? = null

    fun start() {
        if (job != null) return
        job = scope.launch(Dispatchers.IO) {
            val wake = Channel<Unit>(Channel.CONFLATED)
            // Subscribed before the pipe opens, so no tick is missed.
            launch(start = CoroutineStart.UNDISPATCHED) { pipe.fromNum.collect { wake.trySend(Unit) } }
            launch(start = CoroutineStart.UNDISPATCHED) {
                pipe.state.collect { s ->
                    when (s) {
                        RadioPipe.State.Closed -> _status.value = LinkStatus.OFF
                        RadioPipe.State.Connecting -> _status.value = LinkStatus.CONNECTING
                        // Every (re)connection starts a fresh session with the radio.
                        RadioPipe.State.Connected -> askConfig()
                        is RadioPipe.State.Failed -> { _status.value = LinkStatus.FAILED; _problem.value = s.why }
                    }
                    wake.trySend(Unit)
                }
            }
            pipe.open()
            while (true) {
                withTimeoutOrNull(POLL_MS) { wake.receive() }
                if (pipe.state.value != RadioPipe.State.Connected) continue
                drain()
                val now = System.currentTimeMillis()
                if (_status.value == LinkStatus.CONFIGURING && now - configAt > CONFIG_WAIT_MS) {
                    _problem.value = "The radio didn't answer. Is it a Meshtastic radio with recent firmware?"
                    askConfig()
                }
                if (_status.value == LinkStatus.UP && now - wroteAt > HEARTBEAT_MS) send(MeshtasticProto.heartbeat())
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        pipe.close()
        _status.value = LinkStatus.OFF
    }

    /**
     * Puts the radio on the group's channel: the primary channel gets [channel] as its name and
     * [key] as its AES key, and the radio's owner becomes [owner] (long name, short name).
     * Returns a line for the radio log; throws when the radio isn't up or didn't take it.
     */
    suspend fun setUp(channel: String, key: ByteArray, owner: Pair<String, String>): String {
        val me = myNum?.takeIf { _status.value == LinkStatus.UP } ?: error("the radio isn't ready yet")
        val admin = listOf(
            MeshtasticProto.beginEdit(),
            MeshtasticProto.setChannel(channel, key),
            MeshtasticProto.setOwner(owner.first, owner.second),
            MeshtasticProto.commitEdit(),
        )
        for (a in admin) {
            check(send(MeshtasticProto.admin(me, Random.nextLong(1, 0xFFFFFFFFL), a))) { "the radio didn't take the settings" }
        }
        return "Radio set to channel \"$channel\" with the group's key, as ${owner.first} (${owner.second})"
    }

    private suspend fun send(toRadio: ByteArray): Boolean =
        pipe.write(toRadio).also { if (it) wroteAt = System.currentTimeMillis() }

    private suspend fun askConfig() {
        // 69420 and 69421 ask the firmware for only part of the answer, so nonces start above them.
        nonce = Random.nextLong(100_000, 0xFFFFFFF)
        configAt = System.currentTimeMillis()
        // Set last, so the read loop never sees CONFIGURING with an old request time.
        _status.value = LinkStatus.CONFIGURING
        if (!send(MeshtasticProto.wantConfig(nonce))) log.add("Couldn't ask the radio for its settings")
    }

    private suspend fun drain() {
        while (true) {
            val b = pipe.read() ?: return
            if (b.isEmpty()) return
            heard(b)
        }
    }

    /** One FromRadio. */
    private fun heard(b: ByteArray) {
        val f = MeshtasticProto.fields(b)
        if (_status.value == LinkStatus.CONFIGURING) configAt = System.currentTimeMillis()
        // A probe may have taken the start of an earlier answer, so our own node can be heard
        // before we know its number; it's dropped from the others once we do.
        (f[3] as? ByteArray)?.let { (MeshtasticProto.fields(it)[1] as? Long)?.let { n -> myNum = n; _heard.update { h -> h - n } } }
        (f[4] as? ByteArray)?.let(::nodeInfo)
        (f[2] as? ByteArray)?.let(::packet)
        if (f[7] == nonce && _status.value == LinkStatus.CONFIGURING) {
            _status.value = LinkStatus.UP
            _problem.value = null
            log.add("Radio ready: node ${myNum?.let { "!%08x".format(it) }}, ${_heard.value.size} other nodes known")
        }
    }

    /** NodeInfo { num 1, position 3, last_heard 5, device_metrics 6 { battery_level 1 } }. */
    private fun nodeInfo(b: ByteArray) {
        val n = MeshtasticProto.fields(b)
        val num = n[1] as? Long ?: return
        val pos = (n[3] as? ByteArray)?.let(MeshtasticProto::position)
        if (num == myNum) {
            pos?.let { _own.value = it }
            return
        }
        val at = (n[5] as? Long ?: 0L) * 1000
        val level = (n[6] as? ByteArray)?.let { MeshtasticProto.fields(it)[1] as? Long }
        _heard.update { it + (num to Node(pos, at, level?.let { l -> Battery(l.toInt()) }, if (level != null) at else 0L)) }
    }

    /** MeshPacket { from 1, decoded 4 { portnum 1, payload 2 }, rx_time 7 }. */
    private fun packet(b: ByteArray) {
        val p = MeshtasticProto.fields(b)
        val from = p[1] as? Long ?: return
        val data = MeshtasticProto.fields(p[4] as? ByteArray ?: return)
        val payload = data[2] as? ByteArray ?: ByteArray(0)
        val at = (p[7] as? Long)?.takeIf { it > 0 }?.times(1000) ?: System.currentTimeMillis()
        val pos = if (data[1] == MeshtasticProto.POSITION_APP) MeshtasticProto.position(payload) else null
        if (from == myNum) {
            pos?.let { _own.value = it }
            return
        }
        _heard.update { all ->
            var n = (all[from] ?: Node(null, 0L, null, 0L)).copy(lastHeardMs = at)
            if (pos != null) n = n.copy(position = pos)
            if (data[1] == MeshtasticProto.TELEMETRY_APP) {
                // Telemetry { time 1, device_metrics 2 { battery_level 1 } }; other metrics carry no battery.
                val t = MeshtasticProto.fields(payload)
                val level = (t[2] as? ByteArray)?.let { MeshtasticProto.fields(it)[1] as? Long }
                if (level != null) n = n.copy(
                    battery = Battery(level.toInt()),
                    batteryAtMs = (t[1] as? Long)?.takeIf { it > 0 }?.times(1000) ?: at,
                )
            }
            all + (from to n)
        }
    }

    private companion object {
        const val POLL_MS = 3_000L
        const val CONFIG_WAIT_MS = 20_000L
        const val HEARTBEAT_MS = 300_000L
    }
}
