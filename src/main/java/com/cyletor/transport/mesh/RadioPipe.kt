package com.cyletor.transport.mesh

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Bytes to and from a Meshtastic radio. USB serial and Bluetooth LE carry the same
 * ToRadio/FromRadio protobufs, so [MeshtasticLink] doesn't care which one it has.
 */
interface RadioPipe {
    sealed interface State {
        data object Closed : State
        data object Connecting : State
        data object Connected : State
        /** Given up for good; [why] is said to the user. */
        data class Failed(val why: String) : State
    }

    val state: StateFlow<State>

    /** Ticks when the radio has something new to read. */
    val fromNum: SharedFlow<Unit>

    fun open()
    fun close()

    /** Sends one ToRadio; false when it didn't go. */
    suspend fun write(toRadio: ByteArray): Boolean

    /** The next FromRadio: empty when the radio has nothing queued, null when the pipe can't read. */
    suspend fun read(): ByteArray?
}
