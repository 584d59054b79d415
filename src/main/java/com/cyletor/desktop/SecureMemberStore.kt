/*
 * Keeps member state as files under one directory: the group id and relay URL as plain text, and
 * the group key and identity private key as bytes sealed by the vault. Each property reads or
 * writes its file directly on every access, so the directory is the only state. The keypair is
 * loaded or created on first access, and the signer and id are derived from it lazily.
 */
package com.cyletor.desktop

import com.cyletor.client.MemberStore
import com.cyletor.cloud.protocol.Auth
import com.cyletor.cloud.protocol.DerSigner
import com.cyletor.cloud.protocol.GroupCrypto
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * A desktop [MemberStore] that keeps the signed-in state (group id, relay,
 * group key) as files in [dir]. The group key and the identity private key
 * are sealed at rest with [Vault].
 */
class SecureMemberStore(private val dir: File, private val vault: Vault) : MemberStore {

    init {
        dir.mkdirs()
    }

    private fun file(name: String) = File(dir, name)
    /**
     * Content is trimmed, so a missing file and one holding only whitespace both read as null.
     */
    private fun read(name: String): String? =
        file(name).takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
    private fun write(name: String, v: String?) {
        // Assigning null deletes the file instead of writing empty text.
        if (v == null) file(name).delete() else file(name).writeText(v)
    }

    override var groupId: String?
        get() = read("group.txt")
        set(v) = write("group.txt", v)

    override var relayUrl: String?
        get() = read("relay.txt")
        set(v) = write("relay.txt", v)

    override var groupKey: ByteArray?
        get() = file("group.key.sealed").takeIf { it.isFile }
            ?.let { GroupCrypto.decodeKey(vault.open(it.readBytes()).toString(Charsets.UTF_8)) }
        set(v) {
            // The key is stored as GroupCrypto's text encoding, turned into bytes and sealed; the
            // getter opens and decodes it the same way in reverse.
            if (v == null) file("group.key.sealed").delete()
            else file("group.key.sealed").writeBytes(vault.seal(GroupCrypto.encodeKey(v).toByteArray()))
        }

    /** The identity keypair, generated once and encrypted at rest. */
    override val keys: KeyPair by lazy {
        val priv = file("identity.p8.sealed")
        val pub = file("identity.spki")
        // Both files must exist to reuse the identity. If either is missing, a new pair is
        // generated and both files are overwritten.
        if (priv.isFile && pub.isFile) {
            val kf = KeyFactory.getInstance("EC")
            KeyPair(
                kf.generatePublic(X509EncodedKeySpec(pub.readBytes())),
                kf.generatePrivate(PKCS8EncodedKeySpec(vault.open(priv.readBytes()))),
            )
        } else {
            val kp = MemberStore.newKeys()
            priv.writeBytes(vault.seal(kp.private.encoded))
            // Only the private key is sealed; the public key is written as plain X.509 SPKI bytes.
            pub.writeBytes(kp.public.encoded)
            kp
        }
    }

    override val signer: DerSigner by lazy { MemberStore.signerFor(keys) }
    /**
     * The id is computed from the encoded public key, so a regenerated keypair gives a different
     * id.
     */
    override val id: String by lazy { Auth.keyId(keys.public.encoded) }
}
