package com.cyletor.desktop

import java.io.File

/**
 * Protects the database key with an OS-held secret.
 */
interface KeyProtector {
    /** Label of this protector. */
    val name: String

    /** Seals [key] under an OS-held secret in/beneath [dir]. Returns whether it succeeded. */
    fun store(dir: File, key: ByteArray): Boolean

    /** The key sealed in/beneath [dir], or null if there is none. */
    fun load(dir: File): ByteArray?

    /** Destroys the sealed key in/beneath [dir]. */
    fun clear(dir: File)

    /**
     * Both branches return a one-element list, so no second protector is ever offered as a
     * fallback.
     */
    companion object {
        /** The protector for this system: DPAPI on Windows, libsecret elsewhere. */
        fun forThisSystem(): List<KeyProtector> = if (AppDirs.isWindows) {
            listOf(Dpapi)
        } else {
            listOf(Libsecret)
        }
    }
}
