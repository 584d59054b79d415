package com.cyletor.transport.mesh

import java.io.ByteArrayOutputStream

/**
 * The few Meshtastic protobufs the link speaks, written and read by hand rather than
 * pulling in a protobuf runtime. Field numbers are those of meshtastic/mesh.proto,
 * admin.proto, channel.proto, telemetry.proto and portnums.proto.
 */
object MeshtasticProto {
    // PortNum
    const val POSITION_APP = 3L
    const val ADMIN_APP = 6L
    const val TELEMETRY_APP = 67L

    /** ToRadio.want_config_id: the radio answers with its node, its node list and config_complete_id = [nonce]. */
    fun wantConfig(nonce: Long): ByteArray = varint(3, nonce)

    /** ToRadio.heartbeat, so a serial radio keeps its API session open. */
    fun heartbeat(): ByteArray = bytes(7, ByteArray(0))

    /** ToRadio.packet: a MeshPacket to node [to] (fixed32) with Data { portnum ADMIN_APP, payload [admin] }. */
    fun admin(to: Long, id: Long, admin: ByteArray): ByteArray =
        bytes(1, fixed32(2, to) + bytes(4, varint(1, ADMIN_APP) + bytes(2, admin)) + fixed32(6, id))

    /** AdminMessage.begin_edit_settings / commit_edit_settings: the changes between are saved once. */
    fun beginEdit(): ByteArray = varint(64, 1)
    fun commitEdit(): ByteArray = varint(65, 1)

    /** AdminMessage.set_channel: Channel { index 0, settings { psk, name }, role PRIMARY }. */
    fun setChannel(name: String, psk: ByteArray): ByteArray =
        bytes(33, bytes(2, bytes(2, psk) + bytes(3, name.toByteArray())) + varint(3, 1))

    /** AdminMessage.set_owner: User { long_name, short_name }. */
    fun setOwner(long: String, short: String): ByteArray =
        bytes(32, bytes(2, long.toByteArray()) + bytes(3, short.toByteArray()))

    /**
     * Position { latitude_i 1, longitude_i 2 (sfixed32, 1e-7 degrees), altitude 3, time 4 }, or null
     * when it holds no fix (a radio without GPS sends 0, 0).
     */
    fun position(b: ByteArray): MeshtasticLink.Position? {
        val f = fields(b)
        val lat = (f[1] as? Long)?.toInt() ?: return null
        val lon = (f[2] as? Long)?.toInt() ?: return null
        if (lat == 0 && lon == 0) return null
        return MeshtasticLink.Position(lat / 1e7, lon / 1e7, (f[3] as? Long)?.toInt(), f[4] as? Long ?: 0L)
    }

    /**
     * One message's fields by number, the last occurrence winning: varints and fixed-size numbers
     * as Long (fixed32 unsigned, so an sfixed32 needs toInt()), length-delimited ones as bytes.
     * A truncated message keeps what was read before the cut.
     */
    fun fields(b: ByteArray): Map<Int, Any> {
        val out = HashMap<Int, Any>()
        var i = 0
        fun varint(): Long {
            var r = 0L; var s = 0
            while (i < b.size) {
                val x = b[i++].toInt() and 0xff
                r = r or ((x and 0x7f).toLong() shl s)
                if (x and 0x80 == 0) break
                s += 7
            }
            return r
        }
        fun fixed(n: Int): Long? {
            if (i + n > b.size) return null
            var r = 0L
            for (k in n - 1 downTo 0) r = (r shl 8) or (b[i + k].toLong() and 0xff)
            i += n
            return r
        }
        while (i < b.size) {
            val tag = varint()
            val field = (tag ushr 3).toInt()
            out[field] = when ((tag and 7).toInt()) {
                0 -> varint()
                1 -> fixed(8) ?: break
                2 -> { val n = varint().toInt(); if (n < 0 || i + n > b.size) break; b.copyOfRange(i, i + n).also { i += n } }
                5 -> fixed(4) ?: break
                else -> break
            }
        }
        return out
    }

    internal fun tag(field: Int, wire: Int) = raw((field.toLong() shl 3) or wire.toLong())

    internal fun raw(v: Long): ByteArray = ByteArrayOutputStream().apply {
        var x = v
        while (x and 0x7fL.inv() != 0L) { write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
        write(x.toInt())
    }.toByteArray()

    internal fun varint(field: Int, v: Long) = tag(field, 0) + raw(v)
    internal fun bytes(field: Int, b: ByteArray) = tag(field, 2) + raw(b.size.toLong()) + b
    internal fun fixed32(field: Int, v: Long) = tag(field, 5) + ByteArray(4) { (v ushr (8 * it)).toByte() }
}
