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
                pipe.state.collect { state ->
                    when (state) {
                        RadioPipe.State.Closed -> _status.value = LinkStatus.OFF
                        RadioPipe.State.Connecting -> _status.value = LinkStatus.CONNECTING
                        // Every (re)connection starts a fresh session with the radio.
                        RadioPipe.State.Connected -> askConfig()
                        is RadioPipe.State.Failed -> {
                            _status.value = LinkStatus.FAILED
                            _problem.value = state.why
                        }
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
                if (_status.value == LinkStatus.UP && now - wroteAt > HEARTBEAT_MS) {
                    send(MeshtasticProto.heartbeat())
                }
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
        for (message in admin) {
            // Admin messages go to our own node; each packet needs an id of its own.
            val packetId = Random.nextLong(1, 0xFFFFFFFFL)
            check(send(MeshtasticProto.admin(me, packetId, message))) { "the radio didn't take the settings" }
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
            val fromRadio = pipe.read() ?: return
            if (fromRadio.isEmpty()) return
            heard(fromRadio)
        }
    }

    /** One FromRadio. */
    private fun heard(fromRadio: ByteArray) {
        // FromRadio { packet 2, my_info 3 { my_node_num 1 }, node_info 4, config_complete_id 7 }.
        val fields = MeshtasticProto.fields(fromRadio)
        if (_status.value == LinkStatus.CONFIGURING) configAt = System.currentTimeMillis()
        // A probe may have taken the start of an earlier answer, so our own node can be heard
        // before we know its number; it's dropped from the others once we do.
        val myInfo = fields[3] as? ByteArray
        val ownNum = myInfo?.let { MeshtasticProto.fields(it)[1] as? Long }
        if (ownNum != null) {
            myNum = ownNum
            _heard.update { it - ownNum }
        }
        (fields[4] as? ByteArray)?.let(::nodeInfo)
        (fields[2] as? ByteArray)?.let(::packet)
        if (fields[7] == nonce && _status.value == LinkStatus.CONFIGURING) {
            _status.value = LinkStatus.UP
            _problem.value = null
            log.add("Radio ready: node ${myNum?.let { "!%08x".format(it) }}, ${_heard.value.size} other nodes known")
        }
    }

    /** NodeInfo { num 1, position 3, last_heard 5, device_metrics 6 { battery_level 1 } }. */
    private fun nodeInfo(info: ByteArray) {
        val fields = MeshtasticProto.fields(info)
        val num = fields[1] as? Long ?: return
        val position = (fields[3] as? ByteArray)?.let(MeshtasticProto::position)
        if (num == myNum) {
            position?.let { _own.value = it }
            return
        }
        val heardAt = (fields[5] as? Long ?: 0L) * 1000
        val level = (fields[6] as? ByteArray)?.let { MeshtasticProto.fields(it)[1] as? Long }
        // The node list says nothing of when the battery was read, so it counts from when the node was heard.
        val node = Node(position, heardAt, level?.let { Battery(it.toInt()) }, if (level != null) heardAt else 0L)
        _heard.update { it + (num to node) }
    }

    /** MeshPacket { from 1, decoded 4 { portnum 1, payload 2 }, rx_time 7 }. */
    private fun packet(meshPacket: ByteArray) {
        val fields = MeshtasticProto.fields(meshPacket)
        val from = fields[1] as? Long ?: return
        val data = MeshtasticProto.fields(fields[4] as? ByteArray ?: return)
        val payload = data[2] as? ByteArray ?: ByteArray(0)
        // A packet without a receive time counts as heard now.
        val heardAt = (fields[7] as? Long)?.takeIf { it > 0 }?.times(1000) ?: System.currentTimeMillis()
        val position = if (data[1] == MeshtasticProto.POSITION_APP) MeshtasticProto.position(payload) else null
        if (from == myNum) {
            position?.let { _own.value = it }
            return
        }
        _heard.update { all ->
            var node = (all[from] ?: Node(null, 0L, null, 0L)).copy(lastHeardMs = heardAt)
            if (position != null) node = node.copy(position = position)
            if (data[1] == MeshtasticProto.TELEMETRY_APP) {
                // Telemetry { time 1, device_metrics 2 { battery_level 1 } }; other metrics carry no battery.
                val telemetry = MeshtasticProto.fields(payload)
                val level = (telemetry[2] as? ByteArray)?.let { MeshtasticProto.fields(it)[1] as? Long }
                if (level != null) {
                    val readAt = (telemetry[1] as? Long)?.takeIf { it > 0 }?.times(1000) ?: heardAt
                    node = node.copy(battery = Battery(level.toInt()), batteryAtMs = readAt)
                }
            }
            all + (from to node)
        }
    }

    private companion object {
        const val POLL_MS = 3_000L
        const val CONFIG_WAIT_MS = 20_000L
        const val HEARTBEAT_MS = 300_000L
    }
}
