package com.cyletor.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File

/**
 * Windows, via Win32 `CryptProtectData`: the OS seals the bytes to the
 * current user, with no password entered and none stored anywhere.
 */
object Dpapi : KeyProtector {
    override val name = "dpapi"
    private fun file(dir: File) = File(dir, "vault.dpapi")

    override fun store(dir: File, key: ByteArray): Boolean {
        file(dir).writeBytes(
            Crypt32Util.cryptProtectData(key, "TopoKin vault".toByteArray(), 0, "TopoKin", null),
        )
        // Reading back and unsealing the new file makes a seal that cannot be reopened return
        // false instead of success.
        return load(dir)?.contentEquals(key) == true   // fail closed
    }

    override fun load(dir: File): ByteArray? {
        val sealed = file(dir).takeIf(File::isFile)?.readBytes() ?: return null
        // The entropy bytes must match those used in store; changing either string leaves existing
        // vault files unreadable.
        return Crypt32Util.cryptUnprotectData(sealed, "TopoKin vault".toByteArray(), 0, null)
    }

    override fun clear(dir: File) { file(dir).delete() }
}
