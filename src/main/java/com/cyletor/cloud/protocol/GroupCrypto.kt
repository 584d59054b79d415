package com.cyletor.cloud.protocol

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The group key and the sealing of group traffic with it (AES-256-GCM), so the relay that
 * routes a line can read nothing but who sent it to whom.
 */
object GroupCrypto {
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun newKey(): ByteArray = ByteArray(32).also(random::nextBytes)
    fun encodeKey(key: ByteArray): String = encoder.encodeToString(key)
    fun decodeKey(text: String): ByteArray = Base64.getUrlDecoder().decode(text.trim())

    /** [context] (group, sender, recipient) is bound in as associated data, so the relay can't
     *  pass a sealed line off as someone else's or as sent to someone else. */
    fun seal(key: ByteArray, plain: String, context: String): String {
        val iv = ByteArray(12).also(random::nextBytes)
        // The IV leads the sealed bytes, so [open] can find it.
        return encoder.encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, key, iv, context).doFinal(plain.toByteArray()))
    }

    /** Throws (AEADBadTagException) when the line was altered or sealed for another context or key. */
    fun open(key: ByteArray, sealed: String, context: String): String {
        val bytes = Base64.getUrlDecoder().decode(sealed)
        return String(cipher(Cipher.DECRYPT_MODE, key, bytes.copyOf(12), context).doFinal(bytes, 12, bytes.size - 12))
    }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray, context: String) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(context.toByteArray())
        }
}
