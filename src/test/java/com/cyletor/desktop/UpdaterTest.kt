/*
 * Tests the Updater against a StubRelay that serves a signed update feed over HTTP. check moves
 * the stage to AVAILABLE when the manifest verifies and offers a newer version. download then
 * fetches and checks each installer, ending in READY or FAILED. Other tests call UpdateManifest's
 * version comparison and signing text directly, and run the SignRelease entry point in a child JVM
 * to make keys, sign and verify.
 */
package com.cyletor.desktop

import com.cyletor.StubRelay
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdaterTest {
    /**
     * The feed kept in the source tree; one test copies it and changes only the copy.
     */
    private val feed = File("stubs/updates")

    /**
     * Each Updater gets a new empty download folder unless one is passed in, and reads the relay's
     * HTTP address through the lambda.
     */
    private fun updater(relay: StubRelay, dir: File = createTempDirectory("updates").toFile()) = Updater(dir, { relay.http }, {})

    @Test
    fun offersDownloadsAndVerifiesTheSignedRelease() = StubRelay().use { relay ->
        val u = updater(relay)
        u.check()
        assertEquals(Updater.Stage.AVAILABLE, u.stage)
        assertEquals("1.0.0", u.version)
        u.download()
        assertEquals(Updater.Stage.READY, u.stage)
        // done reaches the number of offered installers once all are downloaded.
        assertEquals(u.offered!!.size, u.done)
    }

    @Test
    fun refusesATamperedInstallerAndAnUnsignedManifest() = StubRelay().use { relay ->
        val own = File(relay.dir, "updates").apply { mkdirs() }
        // The copy lives in the relay's folder, so the changes below leave the source feed as it
        // is.
        feed.copyRecursively(own)
        val installer = own.listFiles()!!.first { !it.name.endsWith(".json") }
        // Raises the first byte by one, so the file no longer matches what the manifest signed.
        installer.writeBytes(installer.readBytes().also { it[0] = (it[0] + 1).toByte() })
        val dir = createTempDirectory("updates").toFile()
        val u = updater(relay, dir)
        u.check()
        u.download()
        assertEquals(Updater.Stage.FAILED, u.stage)
        // A failed download leaves no installer behind in the folder.
        assertFalse(File(dir, installer.name).exists())

        // A manifest whose version was changed after signing is not offered.
        File(own, "latest.json").writeText(File(feed, "latest.json").readText().replace("\"1.0.0\"", "\"9.0.0\""))
        val other = updater(relay)
        other.check()
        // An unverified manifest leaves the stage IDLE rather than FAILED.
        assertEquals(Updater.Stage.IDLE, other.stage)
    }

    @Test
    fun versionsCompareNumerically() {
        // Version parts compare as numbers, so 10 beats 9. The cases show that 1.2.3-4 is newer
        // than 1.2.3, 1.2.3-rc1 is not, and 1.2 is not newer than 1.2.0.
        assertTrue(UpdateManifest.isNewer("1.10.0", "1.9.9"))
        assertTrue(UpdateManifest.isNewer("1.2.3-4", "1.2.3"))
        assertFalse(UpdateManifest.isNewer("1.2", "1.2.0"))
        assertFalse(UpdateManifest.isNewer("1.2.3-rc1", "1.2.3"))
    }

    @Test
    fun signingTextIgnoresInstallerOrder() {
        val a = UpdateManifest.Installer("windows", "a.msi", "00", 1)
        val b = UpdateManifest.Installer("linux", "b.deb", "11", 2)
        // The signed text is the same whichever order the installers are listed in.
        assertEquals(UpdateManifest.signingText("1", listOf(a, b)), UpdateManifest.signingText("1", listOf(b, a)))
    }

    /**
     * Runs SignReleaseKt in a new JVM with this test's class path and returns its exit code; a
     * given key is passed in DESKTOP_UPDATE_KEY.
     */
    private fun signRelease(vararg args: String, key: String? = null): Int =
        ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp",
            System.getProperty("java.class.path"), "com.cyletor.desktop.SignReleaseKt") + args)
            .apply { key?.let { environment()["DESKTOP_UPDATE_KEY"] = it } }
            .inheritIO().start().waitFor()

    @Test
    fun signReleaseMakesKeysSignsAndVerifies() {
        val dir = createTempDirectory("sign").toFile()
        // newkey writes a private and a public key file.
        assertEquals(0, signRelease("newkey", "$dir/private", "$dir/public"))
        val installer = File(dir, "app.deb").apply { writeText("installer") }
        // Signed with the development key, it verifies against the bundled public key.
        assertEquals(0, signRelease("sign", "2.0.0", "$dir/ok.json", "linux=$installer", key = File("stubs/update-key").readText()))
        assertEquals(0, signRelease("verify", "$dir/ok.json"))
        // Signed with a new key, it doesn't.
        assertEquals(0, signRelease("sign", "2.0.0", "$dir/other.json", "linux=$installer", key = File(dir, "private").readText()))
        // verify exits with 1 when the signature is not by the bundled public key.
        assertEquals(1, signRelease("verify", "$dir/other.json"))
    }
}
