package com.cyletor.desktop

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import org.json.JSONObject

/**
 * Self-update for the desktop app: consume the signed update manifest served by the relay,
 * download this platform's installer, and install it, verifying with the embedded release key.
 *
 * The download is fetched only after the manifest's signature checks out, and is kept only when
 * its size and SHA-256 match the signed entry. The installer is saved into [dir]; Linux then
 * hands the package to xdg-open, while Windows runs a hidden PowerShell that waits for this
 * process to exit, applies the .msi, and relaunches the app.
 */
class Updater(
    private val dir: File,
    private val relayWebBase: () -> String,
    private val changed: () -> Unit,
) {
    enum class Stage { IDLE, AVAILABLE, DOWNLOADING, READY, FAILED }

    val platform: String = if (AppDirs.isWindows) "windows" else "linux"

    @Volatile var stage: Stage = Stage.IDLE
        private set

    /** The verified manifest entry for this platform, when an update is both signed and newer. */
    @Volatile var offered: UpdateManifest.Installer? = null
        private set

    @Volatile var version: String? = null
        private set

    @Volatile var done: Long = 0
        private set

    @Volatile var error: String? = null
        private set

    private var file: File? = null

    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    // Read once from the embedded resource.
    private val publicKey: ByteArray? by lazy {
        Updater::class.java.getResourceAsStream("/update-key.pub")
            ?.use { Base64.getDecoder().decode(it.readBytes().decodeToString().trim()) }
    }

    /** Fetches and verifies the manifest. Best effort: an outage, a failed verification, or no
     *  new build for this platform leaves the stage untouched. */
    fun check() {
        // A newer manifest must not replace the entry being downloaded or already verified.
        if (stage == Stage.DOWNLOADING || stage == Stage.READY) return
        runCatching {
            val res = http.send(
                HttpRequest.newBuilder(URI("${relayWebBase()}/app/desktop/latest.json"))
                    .timeout(Duration.ofSeconds(20)).GET().build(),
                HttpResponse.BodyHandlers.ofString())
            if (res.statusCode() != 200) return
            val m = UpdateManifest.parse(res.body())
            val key = publicKey ?: return
            // Nothing from the manifest is used until its signature passes, and first() below
            // can't throw because this platform has an entry.
            if (!UpdateManifest.verify(m, key) || m.files.none { it.platform == platform }) return
            if (!UpdateManifest.isNewer(m.version, BuildInfo.version)) return
            version = m.version
            offered = m.files.first { it.platform == platform }
            stage = Stage.AVAILABLE
            changed()
        }
    }

    /** Downloads the offered installer and verifies size + SHA-256 before declaring it ready;
     *  a mismatch deletes the file and fails. */
    fun download() {
        val want = offered ?: return
        // FAILED is accepted so a failed download can be retried.
        if (stage != Stage.AVAILABLE && stage != Stage.FAILED) return
        stage = Stage.DOWNLOADING
        done = 0
        error = null
        changed()
        try {
            dir.mkdirs()
            // Anything outside letters, digits, '.', '_' and '-' becomes '_', so "../x.msi" turns
            // into ".._x.msi" and stays inside dir.
            val out = File(dir, want.name.replace(Regex("[^A-Za-z0-9._-]"), "_"))
            val res = http.send(
                HttpRequest.newBuilder(URI("${relayWebBase()}/app/desktop/$platform")).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream())
            res.body().use { input ->
                // Inside use, so the connection is let go of.
                if (res.statusCode() != 200) error("Download failed (HTTP ${res.statusCode()}).")
                out.outputStream().use { f ->
                    val buf = ByteArray(65536)
                    var last = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        f.write(buf, 0, n)
                        done += n
                        // last starts at 0, so the first chunk always reports progress.
                        if (System.currentTimeMillis() - last > 500) {
                            last = System.currentTimeMillis()
                            changed()  // progress updates, at most every 500 ms
                        }
                    }
                }
            }
            val okSize = out.length() == want.size
            // Hashing is skipped when the size already differs.
            val okHash = okSize && UpdateManifest.sha256(out) == want.sha256
            if (!okHash) {
                out.delete()
                // error() throws, so the catch below records this message and file is never set to
                // the deleted download.
                error("The download didn't match the signed release; it was deleted.")
            }
            file = out
            stage = Stage.READY
        } catch (e: Exception) {
            error = e.message ?: "Couldn't download the update."
            stage = Stage.FAILED
        }
        changed()
    }

    /** Hands the verified installer to the system. Returns true when the Windows helper is
     *  queued and this process should quit. */
    fun install(): Boolean {
        // The verified file must still exist on disk.
        val f = file?.takeIf { stage == Stage.READY && it.isFile } ?: return false
        return if (AppDirs.isWindows) {
            // A hidden PowerShell waits for this process and its children to exit, runs the
            // .msi, and relaunches the app when the install succeeds.
            val me = ProcessHandle.current()
            // Child processes are waited on too, so the installer doesn't start while any of them
            // still holds files open.
            val pids = (listOf(me) + me.descendants().toList()).joinToString(",") { it.pid().toString() }
            val exe = me.info().command().orElse("")
                .takeIf { it.endsWith("TopoKin.exe", ignoreCase = true) }
            val relaunch = exe?.let {
                "; if (\$i.ExitCode -eq 0) { Start-Process '${it.replace("'", "''")}' }"
            } ?: ""
            val script = "Wait-Process -Id $pids -Timeout 60 -ErrorAction SilentlyContinue; " +
                "Start-Sleep -Seconds 1; " +
                "\$i = Start-Process msiexec -ArgumentList '/i', '\"${f.absolutePath.replace("'", "''")}\"' " +
                "-Wait -PassThru$relaunch"
            // PowerShell's -EncodedCommand takes Base64 of UTF-16LE text, so this avoids quoting
            // the whole script for the command line.
            val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
            val helper = ProcessBuilder(
                "powershell", "-NoProfile", "-WindowStyle", "Hidden", "-EncodedCommand", encoded).start()
            Children.keep = helper.pid()
            true
        } else {
            ProcessBuilder("xdg-open", f.absolutePath).start()
            false
        }
    }

    fun json(): JSONObject = JSONObject()
        .put("stage", stage.name.lowercase())
        .put("version", version ?: JSONObject.NULL)
        .put("size", offered?.size ?: 0L)
        .put("done", done)
        .put("error", error ?: JSONObject.NULL)
}
