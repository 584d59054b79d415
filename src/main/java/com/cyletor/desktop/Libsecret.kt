package com.cyletor.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File

/**
 * The freedesktop Secret Service, reached through libsecret (`secret-1`) via JNA,
 * as a home for the vault key of a data directory. Where the library can't be
 * loaded every call is a no-op: store fails, load returns null.
 *
 * Everything goes through the *sync* calls. Secrets are base64-encoded into
 * password strings since the API is text-based.
 */
object Libsecret : KeyProtector {
    override val name = "libsecret"

    /**
     * The schema name is part of each stored item's identity, so renaming it orphans keys already
     * in the keyring.
     */
    private const val SCHEMA = "app.topokin.desktop.Vault"

    // A missing library means no keyring, not a crash.
    private val lib: Lib? by lazy { runCatching { Native.load("secret-1", Lib::class.java) }.getOrNull() }
    // The schema is a structure we never free — one tiny per-process allocation.
    private val schema: Pointer? by lazy {
        // Flags 0 means no schema flags; the null ends the attribute list.
        lib?.secret_schema_new(
            SCHEMA, 0,
            "dir", 0,                       // SECRET_SCHEMA_ATTRIBUTE_STRING
            null,
        )
    }

    override fun store(dir: File, key: ByteArray): Boolean {
        val l = lib ?: return false
        val s = schema ?: return false
        // Storing again for the same canonical path replaces the existing item rather than adding
        // a second one.
        val stored = l.secret_password_store_sync(
            s, null, "TopoKin", Vault.b64(key), null, null,
            "dir", dir.canonicalPath,
            null,
        )
        // A false return after a successful write leaves the item stored.
        if (!stored) return false
        // Trust only a verified round-trip.
        return load(dir)?.contentEquals(key) == true
    }

    override fun load(dir: File): ByteArray? {
        val l = lib ?: return null
        val s = schema ?: return null
        // canonicalPath makes every path to one directory map to the same item, and it can throw
        // IOException.
        val pw = l.secret_password_lookup_sync(
            s, null, null,
            "dir", dir.canonicalPath,
            null,
        ) ?: return null
        return try {
            Vault.unb64(pw.getString(0))
        } finally {
            // Freed in finally so the password memory is released even when decoding throws.
            l.secret_password_free(pw)
        }
    }

    override fun clear(dir: File) {
        val l = lib ?: return
        val s = schema ?: return
        l.secret_password_clear_sync(
            s, null, null,
            "dir", dir.canonicalPath,
            null,
        )
    }

    /** Covers exactly the calls used; names resolve to the C symbols verbatim.
     *  Varargs attribute lists are name/type or name/value pairs terminated by
     *  NULL; the collection is NULL (the user's default). */
    @Suppress("FunctionName")
    private interface Lib : Library {
        fun secret_schema_new(name: String, flags: Int, vararg attributesThenNull: Any?): Pointer?
        fun secret_password_store_sync(
            schema: Pointer, collection: String?, label: String, password: String,
            cancellable: Pointer?, error: Pointer?, vararg attributesThenNull: Any?,
        ): Boolean

        fun secret_password_lookup_sync(
            schema: Pointer, cancellable: Pointer?, error: Pointer?,
            vararg attributesThenNull: Any?,
        ): Pointer?

        fun secret_password_clear_sync(
            schema: Pointer, cancellable: Pointer?, error: Pointer?,
            vararg attributesThenNull: Any?,
        ): Boolean

        fun secret_password_free(password: Pointer)
    }
}
