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

    /** ToRadio.want_config_id: the radio answers with its node, its node list and
     *  config_complete_id = [nonce]. */
    fun wantConfig(nonce: Long): ByteArray = varint(3, nonce)

    /** ToRadio.heartbeat, so a serial radio keeps its API session open. */
    fun heartbeat(): ByteArray = bytes(7, ByteArray(0))

    /** ToRadio.packet: a MeshPacket to node [to] (fixed32) with Data { portnum ADMIN_APP, payload [admin] }
     *  and packet id [id]. */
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
    fun position(message: ByteArray): MeshtasticLink.Position? {
        val values = fields(message)
        val lat = (values[1] as? Long)?.toInt() ?: return null
        val lon = (values[2] as? Long)?.toInt() ?: return null
        if (lat == 0 && lon == 0) return null
        return MeshtasticLink.Position(lat / 1e7, lon / 1e7, (values[3] as? Long)?.toInt(), values[4] as? Long ?: 0L)
    }

    /**
     * One message's fields by number, the last occurrence winning: varints and fixed-size numbers
     * as Long (fixed32 unsigned, so an sfixed32 needs toInt()), length-delimited ones as bytes.
     * A truncated message keeps what was read before the cut.
     */
    fun fields(message: ByteArray): Map<Int, Any> {
        val out = HashMap<Int, Any>()
        var position = 0
        // Seven bits a byte, lowest first; a clear high bit ends the number.
        fun varint(): Long {
            var value = 0L
            var shift = 0
            while (position < message.size) {
                val byte = message[position++].toInt() and 0xff
                value = value or ((byte and 0x7f).toLong() shl shift)
                if (byte and 0x80 == 0) break
                shift += 7
            }
            return value
        }
        // Little-endian, as protobuf's fixed-size numbers are.
        fun fixed(size: Int): Long? {
            if (position + size > message.size) return null
            var value = 0L
            for (k in size - 1 downTo 0) value = (value shl 8) or (message[position + k].toLong() and 0xff)
            position += size
            return value
        }
        fun delimited(): ByteArray? {
            val length = varint().toInt()
            if (length < 0 || position + length > message.size) return null
            val bytes = message.copyOfRange(position, position + length)
            position += length
            return bytes
        }
        while (position < message.size) {
            val tag = varint()
            val field = (tag ushr 3).toInt()
            out[field] = when ((tag and 7).toInt()) {
                0 -> varint()
                1 -> fixed(8) ?: break
                2 -> delimited() ?: break
                5 -> fixed(4) ?: break
                else -> break
            }
        }
        return out
    }

    internal fun tag(field: Int, wire: Int) = raw((field.toLong() shl 3) or wire.toLong())

    /** [value] as a base-128 varint, lowest seven bits first. */
    internal fun raw(value: Long): ByteArray = ByteArrayOutputStream().apply {
        var rest = value
        while (rest and 0x7fL.inv() != 0L) {
            write(((rest and 0x7f) or 0x80).toInt())
            rest = rest ushr 7
        }
        write(rest.toInt())
    }.toByteArray()

    internal fun varint(field: Int, value: Long) = tag(field, 0) + raw(value)
    internal fun bytes(field: Int, content: ByteArray) = tag(field, 2) + raw(content.size.toLong()) + content
    internal fun fixed32(field: Int, value: Long) = tag(field, 5) + ByteArray(4) { (value ushr (8 * it)).toByte() }
}
