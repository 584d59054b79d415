package com.cyletor.desktop

import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.system.exitProcess

/**
 * Release tooling for the update feed.
 *
 * `newkey <private.b64> <public.b64>` → a fresh Ed25519 keypair (base64).
 * `sign <version> <out.json> <platform>=<installer>...` → a signed manifest.
 * `verify <latest.json>` → exits 1 unless the manifest verifies against the
 * bundled `update-key.pub`.
 *
 * The private key comes from `DESKTOP_UPDATE_KEY` (base 64 PKCS#8); the public
 * half is the resource `/update-key.pub`.
 */
fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "newkey" -> {
            val kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            // The key file ends in a newline; verify trims it before decoding.
            File(args[1]).writeText(Base64.getEncoder().encodeToString(kp.private.encoded) + "\n")
            File(args[2]).writeText(Base64.getEncoder().encodeToString(kp.public.encoded) + "\n")
            println(
                "private key -> ${args[1]} (keep it secret, back it up)\n" +
                    "public key -> ${args[2]} (desktop/src/main/resources/update-key.pub)",
            )
        }
        "sign" -> {
            val version = args[1]
            val out = File(args[2])
            val files = args.drop(3).map { spec ->
                val (platform, path) = spec.split('=', limit = 2)
                val f = File(path)
                UpdateManifest.Installer(platform, f.name, UpdateManifest.sha256(f), f.length())
            }
            // An unset or blank key stops signing before any file is written.
            val b64 = System.getenv("DESKTOP_UPDATE_KEY")?.trim()?.ifEmpty { null }
                ?: error("DESKTOP_UPDATE_KEY isn't set (base64 PKCS#8 Ed25519 private key).")
            val manifest = UpdateManifest.sign(version, files, Base64.getDecoder().decode(b64))
            out.writeText(UpdateManifest.toJson(manifest).toString(2))
            println("signed ${manifest.version}: ${manifest.files.joinToString { "${it.platform} ${it.name} ${it.sha256.take(12)}…" }}")
        }
        "verify" -> {
            // The key comes from the classpath resource, and a missing resource throws.
            val pub = Base64.getDecoder().decode(
                object {}.javaClass.getResourceAsStream("/update-key.pub")!!
                    .readBytes().decodeToString().trim(),
            )
            val ok = UpdateManifest.verify(UpdateManifest.parse(File(args[1]).readText()), pub)
            println(if (ok) "signature OK" else "signature BAD")
            // A bad signature exits with status 1 so a release script stops; success returns
            // normally.
            if (!ok) exitProcess(1)
        }
        else -> error(
            "usage: sign <version> <out.json> <platform>=< file>… | " +
                "verify <latest.json> | newkey <private> <public>",
        )
    }
}
