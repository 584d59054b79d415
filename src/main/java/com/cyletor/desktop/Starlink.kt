package com.cyletor.desktop

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Reads the position of a local **Starlink terminal**: a plain HTTP POST to
 * the dish itself on the local network, which answers over gRPC-web with its
 * own GPS fix.
 *
 * This hand-rolls the protobuf framing rather than pulling in a gRPC library;
 * the request body is fixed and just a handful of fields are read back.
 */
object Starlink {

    /** The dish's host; the setting `topokin.starlink` points a run elsewhere. */
    private val HOST = System.getProperty("topokin.starlink", "192.168.100.1")
    private const val PORT = 9201
    private val URL = "http://$HOST:$PORT/SpaceX.API.Device.Device/Handle"

    private val http =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()

    /** Is a Starlink dish answering on the local network? */
    fun reachable(): Boolean = runCatching {
        // Only proves a TCP connection opens within 700 ms. Nothing is sent, so a reachable host
        // may still give no fix.
        Socket().use { it.connect(InetSocketAddress(HOST, PORT), 700) }
    }.isSuccess

    data class Location(val lat: Double, val lon: Double, val altitudeM: Double?, val sigmaM: Double?)

    /** One fix now, or `null` on a non-200 answer or when no fix is in it; throws if the dish can't be reached. */
    fun location(): Location? {
        val res = http.send(
            HttpRequest.newBuilder(URI(URL))
                .timeout(Duration.ofSeconds(5))
                .header("content-type", "application/grpc-web+proto")
                .header("x-grpc-web", "1")
                .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody))
                .build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )
        if (res.statusCode() != 200) return null
        return parse(res.body())
    }

    // ---- gRPC-web frame walking ----

    fun parse(body: ByteArray): Location? {
        var i = 0
        // Each gRPC-web frame is one flag byte and a 4-byte big-endian length (ByteBuffer's
        // default order), then the payload. The loop stops once fewer than 5 bytes remain.
        while (i + 5 <= body.size) {
            val flag = body[i].toInt() and 0xff
            val len = ByteBuffer.wrap(body, i + 1, 4).int
            // A negative length or one running past the end means a truncated body. The whole
            // answer is dropped rather than read out of bounds.
            if (len < 0 || i + 5 + len > body.size) return null
            // A set high flag bit marks a trailer frame, which is skipped. Only the first data
            // frame is parsed, even if later ones exist.
            if (flag and 0x80 == 0) return extractLocation(body.copyOfRange(i + 5, i + 5 + len))
            i += 5 + len
        }
        return null
    }

    /** Field 1017 { lla = 1 { lat 1, lon 2, alt 3 }, sigma 4 } → fix or null. */
    private fun extractLocation(response: ByteArray): Location? {
        val loc = (Proto.fields(response)[1017] as? ByteArray) ?: return null
        val f = Proto.fields(loc)
        val lla = Proto.fields(f[1] as? ByteArray ?: return null)
        val lat = lla[1] as? Double ?: return null
        val lon = lla[2] as? Double ?: return null
        // A fix of exactly 0,0 is treated as no fix.
        if (lat == 0.0 && lon == 0.0) return null
        return Location(lat, lon, lla[3] as? Double, f[4] as? Double)
    }

    // ---- Protobuf wire reading — numbered fields, nested message bytes, doubles ----

    private object Proto {
        fun fields(b: ByteArray): Map<Int, Any> {
            // A repeated field number overwrites the earlier value, so the last occurrence wins.
            val out = HashMap<Int, Any>()
            var i = 0
            // Seven bits per byte, lowest group first; a clear high bit ends the number. Running
            // off the end returns whatever was gathered so far.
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
            while (i < b.size) {
                val tag = varint()
                val field = (tag ushr 3).toInt()
                when ((tag and 7).toInt()) {
                    0 -> out[field] = varint()
                    // A truncated 8-byte value stops the walk but keeps the fields already read.
                    1 -> { if (i + 8 > b.size) break; out[field] = ByteBuffer.wrap(b, i, 8).order(ByteOrder.LITTLE_ENDIAN).double; i += 8 }
                    2 -> { val n = varint().toInt(); if (n < 0 || i + n > b.size) break; out[field] = b.copyOfRange(i, i + n); i += n }
                    // 4-byte values are skipped, never stored. Skipping past the end simply ends
                    // the loop.
                    5 -> { i += 4 }
                    else -> break
                }
            }
            return out
        }
    }

    // ---- Canned request: an empty field 1017 message,
    //      length-prefixed + gRPC-web framed ----

    val requestBody: ByteArray = run {
        val msg = byteArrayOf(0xCA.toByte(), 0x3F, 0x00)
        // Flag 0 marks a data frame, followed by the big-endian length (3 here) and the message.
        byteArrayOf(0x00) + ByteBuffer.allocate(4).putInt(msg.size).array() + msg
    }

    // ---- Fake response builder: canned bytes in the dish's answer format ----

    @Suppress("unused")
    internal fun fakeResponse(lat: Double, lon: Double, alt: Double, sigma: Double): ByteArray {
        fun double(field: Int, v: Double): ByteArray =
            byteArrayOf(((field shl 3) or 1).toByte()) +
                ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(v).array()
        val lla = double(1, lat) + double(2, lon) + double(3, alt)
        // Lengths are written as single bytes, so every nested message must stay under 128 bytes.
        // Each double field is 9 bytes, making lla 27 bytes.
        val loc = byteArrayOf(0x0A, lla.size.toByte()) + lla +
            byteArrayOf(0x18, 0x04) + double(4, sigma)
        val resp = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x08, 0x01))
            write(byteArrayOf(0xCA.toByte(), 0x3F, loc.size.toByte()))
            write(loc)
        }.toByteArray()
        val trailer = "grpc-status:0\r\n".toByteArray()
        return byteArrayOf(0x00) + ByteBuffer.allocate(4).putInt(resp.size).array() + resp +
            byteArrayOf(0x80.toByte()) + ByteBuffer.allocate(4).putInt(trailer.size).array() + trailer
    }
}
