package com.cyletor.cloud.protocol

import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature

/** A member's standing in a group; only admins may change roles or remove members. */
enum class Role { ADMIN, MEMBER }

object Auth {
    /** A member's id: the first 16 bytes of the SHA-256 of their public key (X.509 SPKI), in hex.
     *  The relay derives the same id from the key a client proves, so nobody can claim another's id. */
    fun keyId(spki: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(spki).take(16).joinToString("") { "%02x".format(it) }
}

/** Signs with the identity key; Java's ECDSA already gives the DER form the relay verifies. */
class DerSigner(private val key: PrivateKey) {
    fun sign(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(key)
        update(data)
        sign()
    }
}
