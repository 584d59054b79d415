package com.cyletor.desktop

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Signed update manifests for the desktop updater. A [Manifest] lists each
 * installer's identity and SHA-256 and carries an Ed25519 signature over the
 * canonical [signingText], so a downloaded installer can be checked against
 * it before it is used.
 *
 * The signing/verification core ([sign]/[verify]/[isNewer]/[sha256]) sits
 * alongside the JSON I/O so signer and verifier share one canonical encoding.
 */
object UpdateManifest {

    /** One platform installer. */
    data class Installer(
        val platform: String,
        val name: String,
        val sha256: String,   // lowercase hex
        val size: Long,
    )

    /** The per-release manifest: the version it describes, each installer's
     *  identity + SHA-256, and a base64 Ed25519 signature over the canonical
     *  [signingText]. */
    data class Manifest(
        val version: String,
        val files: List<Installer>,
        val sig: String,
    )

    /** The exact bytes that are signed and verified — independent of JSON
     *  key/whitespace ordering. Installers are sorted by platform so the text
     *  is stable. */
    fun signingText(version: String, files: List<Installer>): String =
        buildString {
            // This header is part of the signed bytes, so changing it invalidates every manifest
            // already signed.
            append("topokin-desktop-update-v1\n")
            append(version).append('\n')
            // The sort is stable, so installers sharing a platform keep their list order, and
            // reordering them changes the signed text.
            files.sortedBy { it.platform }.forEach {
                append(it.platform).append(' ').append(it.sha256).append(' ')
                    .append(it.size).append(' ').append(it.name).append('\n')
            }
        }

    /** Sign a release's installers with the Ed25519 private key (PKCS8 DER).
     *  Returns the manifest ready to serialize. */
    fun sign(version: String, files: List<Installer>, pkcs8: ByteArray): Manifest {
        val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
        val sig = Signature.getInstance("Ed25519").run {
            // Kotlin's toByteArray() encodes UTF-8, which must match the verifier's encoding.
            initSign(key); update(signingText(version, files).toByteArray()); sign()
        }
        return Manifest(version, files, Base64.getEncoder().encodeToString(sig))
    }

    /** True only if [m].sig is a valid Ed25519 signature over the canonical
     *  [signingText] under the given public key (X.509/SPKI DER).
     *  Any malformed input fails closed. */
    fun verify(m: Manifest, spki: ByteArray): Boolean =
        runCatching {
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(signingText(m.version, m.files).toByteArray())
                // Malformed base64, a bad key or a wrong signature length all throw here and
                // become false.
                verify(Base64.getDecoder().decode(m.sig))
            }
        }.getOrDefault(false)

    // ---------------- JSON ----------------

    fun toJson(m: Manifest): JSONObject = JSONObject()
        .put("version", m.version)
        .put("sig", m.sig)
        .put(
            "files", JSONArray().apply {
                m.files.forEach {
                    put(
                        JSONObject().put("platform", it.platform).put("name", it.name)
                            .put("sha256", it.sha256).put("size", it.size),
                    )
                }
            },
        )

    /**
     * A missing key or wrong type throws JSONException here, so callers must handle failure before
     * verify runs.
     */
    fun parse(json: String): Manifest {
        val o = JSONObject(json)
        val a = o.getJSONArray("files")
        val files = (0 until a.length()).map { i ->
            val f = a.getJSONObject(i)
            // The hash is lowercased before verification, so a signer must sign lowercase hex or
            // the signature will not match.
            Installer(f.getString("platform"), f.getString("name"),
                f.getString("sha256").lowercase(), f.getLong("size"))
        }
        return Manifest(o.getString("version"), files, o.getString("sig"))
    }

    // ---------------- versions / digests ----------------

    /** Dotted numeric compare; tolerates a trailing `-N` suffix. */
    fun isNewer(candidate: String, current: String): Boolean {
        // Non-numeric parts count as 0, so "1.2.3-rc1" equals "1.2.3", while "1.2.3-4" is newer.
        val a = candidate.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val b = current.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            // Missing parts count as 0, so "1.2" and "1.2.0" compare equal.
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, the same form parse produces.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
