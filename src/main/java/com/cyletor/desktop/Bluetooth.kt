package com.cyletor.desktop

import com.cyletor.transport.mesh.RadioLog
import com.cyletor.transport.mesh.RadioPipe
import kotlinx.coroutines.CoroutineScope
import kotlin.math.min

/**
 * The platform half of the Bluetooth link: what differs per operating system
 * sits behind this interface and speaks a [RadioPipe].
 */
interface Bluetooth {

    data class Found(val address: String, val name: String, val rssi: Int?)

    /** Discover radios. */
    suspend fun scan(seconds: Int = 8): List<Found>

    /**
     * Open a pipe to [address]. [askPin] supplies a PIN when pairing asks for one.
     */
    fun pipe(
        address: String,
        scope: CoroutineScope,
        log: RadioLog,
        askPin: suspend () -> String?,
    ): RadioPipe

    /** Forget a bond, so the next pairing asks again. */
    suspend fun forget(address: String)

    /**
     * backoffMs starts at 3000 ms and doubles with each failure: 1 failure gives 6000 and 4 give
     * 48000. At 5 the raw value is 96000, so the cap holds from there on. Limiting the shift to 5
     * keeps the value far from overflowing, however large the count.
     */
    companion object {
        /** GATT service and characteristic UUIDs of the radio. */
        val SERVICE = "6ba1b218-15a8-461f-9fa8-5dcae273eafd"
        val TO_RADIO = "f75c76d2-129e-4dad-a1dd-7866124401e7"
        val FROM_RADIO = "2c55e69e-4993-11ed-b878-0242ac120002"
        val FROM_NUM = "ed9da18c-a800-4f66-a670-aa7547e34453"

        /** Exponential backoff over a failure count, capped at a minute. */
        fun backoffMs(failures: Int): Long = min(60_000L, 3_000L shl min(failures, 5))

        /** The right implementation for this operating system. */
        fun forThisOs(log: (String) -> Unit): Bluetooth =
            if (AppDirs.isWindows) WindowsBluetooth(log) else BlueZ(log)
    }
}

/** Bytes as lowercase hex. */
fun hex(b: ByteArray): String = buildString(b.size * 2) {
    // The mask keeps negative bytes to two digits, so -1 becomes "ff" rather than a sign-extended
    // value.
    b.forEach { append("%02x".format(it.toInt() and 0xff)) }
}

/** Parse hex back to bytes. */
fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
