package com.cyletor.client

import com.cyletor.cloud.protocol.DerSigner
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

/** What one installation keeps about itself: its identity key and the group it is in. */
interface MemberStore {
    var groupId: String?
    var relayUrl: String?
    var groupKey: ByteArray?
    val keys: KeyPair
    val signer: DerSigner
    val id: String

    companion object {
        /** A fresh P-256 identity key pair. */
        fun newKeys(): KeyPair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        fun signerFor(keys: KeyPair) = DerSigner(keys.private)
    }
}
