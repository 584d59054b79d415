package com.cyletor.desktop

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Encrypts local data at rest.
 *
 * The key is kept by the first KeyProtector that can store it. If none can,
 * the key is derived from a passphrase that has to be given to unlock the
 * vault.
 */
class Vault(
    private val dir: File,
    private val protectors: List<KeyProtector> = KeyProtector.forThisSystem(),
    /**
     * How long, in milliseconds, a keyring call may take before it is
     * treated as not answering.
     */
    private val keyringWaitMs: Long = 20_000L,
) {
    private val meta = File(dir, "vault.json")
    @Volatile private var key: ByteArray? = null

    enum class State { OPEN, NEEDS_NEW_PASSPHRASE, NEEDS_PASSPHRASE, BROKEN }

    @Volatile
    var state: State = State.BROKEN
        private set

    /**
     * Why the vault is BROKEN, in words a person can act on.
     */
    @Volatile
    var problem: String? = null
        private set

    init {
        dir.mkdirs()
        open()
    }

    /** The protection mode recorded in vault.json, or null when it can't be read. */
    val mode: String?
        get() {
            val m = readMeta() ?: return null
            // optString gives an empty string when "mode" is missing.
            return m.optString("mode")
        }

    private fun readMeta(): JSONObject? =
        try {
            JSONObject(meta.readText())
        } catch (e: Throwable) {
            null
        }

    private fun open() {
        val m = readMeta()
        if (m == null && meta.exists()) {
            // Unreadable is not new: a fresh key stored over the old one would lose all sealed data.
            state = State.BROKEN
            problem = "This computer's vault.json can't be read, so TopoKin's key can't be checked. " +
                "Restore it from a backup, or reset to join again."
            return
        }
        if (m == null) {
            // 32 bytes give an AES-256 key, the same size derive returns.
            val k = random(32)
            // Protectors are tried in list order; the first whose store returns true within the
            // wait keeps the key.
            val protector = protectors.firstOrNull { tryCall { it.store(dir, k) } == true }
            if (protector == null) {
                state = State.NEEDS_NEW_PASSPHRASE; return
            }
            // The sealed CHECK lets a later open tell a right key from a wrong one.
            val check = seal(k, CHECK)
            meta.writeText(JSONObject()
                .put("mode", protector.name)
                .put("check", b64(check)).toString())
            key = k; state = State.OPEN; return
        }
        val mode = m.optString("mode")
        if (mode == "passphrase") { state = State.NEEDS_PASSPHRASE; return }

        // The stored mode names the protector holding the key; ask that one.
        // A failed load still counts as an answer, only a timeout gives null.
        val protector = protectors.firstOrNull { it.name == mode }
        // The inner runCatching keeps a throwing load from coming back as null from tryCall, so a
        // thrown error reads as "key gone" and not as "no answer".
        val loaded = protector?.let { p -> tryCall { runCatching { p.load(dir) } } }
        val k = loaded?.getOrNull()
        if (k != null && checks(k, m)) {
            key = k; state = State.OPEN; return
        }
        if (protector == null) {
            state = State.BROKEN
            problem = "This computer's keyring no longer has TopoKin's key (mode $mode). Reset to join again."
            return
        }
        if (loaded == null) {
            // The keyring did not answer in time, which is not the same as
            // the key being gone: resetting here would be the wrong advice.
            state = State.BROKEN
            problem =
                "This computer's keyring didn't answer: it's probably locked. " +
                    "Unlock it (Ubuntu: Passwords and Keys › Login, or log out and in with your password), " +
                    "then start TopoKin again. Don't reset: that makes this computer leave its group."
            return
        }
        state = State.BROKEN
        problem = "This computer's keyring no longer has TopoKin's key (mode $mode). Reset to join again."
    }

    /** Create the vault under a passphrase (only when no keyring is usable). */
    fun setPassphrase(passphrase: String) {
        check(state == State.NEEDS_NEW_PASSPHRASE) { "The vault is already set up." }
        require(passphrase.length >= 8) { "Use at least 8 characters." }
        val salt = random(16)
        val k = derive(passphrase, salt, ITERATIONS)
        meta.writeText(JSONObject().put("mode", "passphrase")
            .put("salt", b64(salt)).put("iterations", ITERATIONS)
            .put("check", b64(seal(k, CHECK))).toString())
        key = k; state = State.OPEN
    }

    fun unlock(passphrase: String): Boolean {
        val m = readMeta() ?: return false
        // getString throws if "salt" is absent, which is the case for any mode other than
        // passphrase.
        val salt = unb64(m.getString("salt"))
        // Iterations are read back from vault.json, so changing ITERATIONS leaves existing vaults
        // unlockable; the constant is only the fallback when the field is absent.
        val iterations = m.optInt("iterations", ITERATIONS)
        val k = derive(passphrase, salt, iterations)
        if (!checks(k, m)) return false
        key = k; state = State.OPEN; return true
    }

    /**
     * Clears the key from every protector and deletes the metadata, then
     * sets the vault up again.
     */
    fun reset() {
        // Failures are ignored so one protector's error doesn't stop the others from being
        // cleared.
        protectors.forEach { runCatching { it.clear(dir) } }
        meta.delete()
        key = null
        problem = null
        // With vault.json gone, open makes a fresh key and tries the protectors again.
        open()
    }

    fun seal(plain: ByteArray): ByteArray =
        seal(key ?: throw IllegalArgumentException("The vault is locked."), plain)

    fun open(sealed: ByteArray): ByteArray =
        open(key ?: throw IllegalArgumentException("The vault is locked."), sealed)

    /**
     * Run one keyring call on a daemon thread, waiting at most [keyringWaitMs].
     *
     * Returns null both when the call throws and when it never comes back.
     */
    private fun <T> tryCall(fn: () -> T): T? {
        // runCatching here turns a thrown call into null; the one around get turns a
        // TimeoutException into null.
        val task = FutureTask(Callable { runCatching { fn() }.getOrNull() })
        val thread = Thread(task, "vault-keyring")
        // Daemon, so a keyring call that never returns can't keep the process alive after the wait
        // has given up.
        thread.isDaemon = true
        thread.start()
        return runCatching { task.get(keyringWaitMs, TimeUnit.MILLISECONDS) }.getOrNull()
    }

    private fun checks(k: ByteArray, m: JSONObject): Boolean =
        try { open(k, unb64(m.getString("check"))).contentEquals(CHECK) }
        catch (e: Throwable) { false }

    companion object {
        // Known plaintext sealed into vault.json to tell whether a key is right.
        private val CHECK = "topokin-vault-v1".toByteArray()
        private const val ITERATIONS = 310_000
        private val rng = SecureRandom()

        fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }
        fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

        fun seal(key: ByteArray, plain: ByteArray): ByteArray {
            val nonce = random(12)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // Layout is a 12-byte nonce, then ciphertext, then a 16-byte tag. For the 16-byte
            // CHECK that is 12 + 16 + 16 = 44 bytes, or 60 Base64 characters.
            return nonce + c.doFinal(plain)
        }
        fun open(key: ByteArray, sealed: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
            // doFinal checks the tag, so a wrong key throws here instead of returning garbage;
            // checks relies on that.
            return c.doFinal(sealed, 12, sealed.size - 12)
        }
        fun derive(passphrase: String, salt: ByteArray, iterations: Int): ByteArray {
            val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            return f.generateSecret(PBEKeySpec(passphrase.toCharArray(), salt, iterations, 256)).encoded
        }
    }
}
