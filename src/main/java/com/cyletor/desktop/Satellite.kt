package com.cyletor.desktop

import com.cyletor.domain.Imagery
import com.cyletor.domain.Tile
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Satellite imagery saved per map square for use offline: `<dir>/<id>/<z>/<x>/<y>.jpg`, the
 * [Imagery.tiles] of the square fetched from [Imagery.url]. Like [Maps], a square is fetched into
 * a hidden staging directory on its own thread and shows in [saved] only once complete.
 */
class Satellite(private val dir: File, private val changed: () -> Unit) {
    /** Tiles fetched of total; [error] set once the square failed (kept until [clearFailed]). */
    data class Progress(val done: Int, val total: Int, val error: String? = null)

    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    private val progress = ConcurrentHashMap<String, Progress>()

    fun saved(): List<String> = dir.listFiles { file -> file.isDirectory && !file.name.startsWith(".") }
        ?.map { it.name }?.sorted() ?: emptyList()

    fun sizeBytes(): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    fun progress(): Map<String, Progress> = HashMap(progress)

    /** Start fetching each buildable square neither saved nor in flight (a failed one counts as in
     *  flight until [clearFailed]). Returns how many started. */
    fun save(ids: List<String>): Int {
        val have = saved().toSet()
        val squares = ids.distinct().mapNotNull(Tile::parse)
            .filter { it.buildable && it.id !in have && !progress.containsKey(it.id) }
        for (square in squares) {
            // Marked before the thread starts, so a repeat call sees the square as in flight.
            progress[square.id] = Progress(0, 0)
            Thread({ fetch(square) }, "imagery-${square.id}").apply { isDaemon = true }.start()
        }
        changed()
        return squares.size
    }

    /** Drop a square's imagery. Ids that aren't squares do nothing. */
    fun remove(id: String) {
        if (Tile.parse(id) == null) return
        progress.remove(id)
        File(dir, id).deleteRecursively()
        changed()
    }

    fun clearFailed() {
        progress.entries.removeIf { it.value.error != null }
        changed()
    }

    /** A saved tile (JPEG) from whichever square holds it. */
    fun tile(z: Int, x: Int, y: Int): ByteArray? =
        saved().firstNotNullOfOrNull { id -> File(dir, "$id/$z/$x/$y.jpg").takeIf { it.isFile }?.readBytes() }

    private fun fetch(square: Tile) {
        // Named per run: [remove] forgets a square in flight, so a second download of it may start
        // while the first still runs, and the two must not share a staging directory.
        val staging = File(dir, ".dl-${square.id}-${System.nanoTime()}")
        val all = Imagery.tiles(square)
        var done = 0
        try {
            for (tile in all) {
                val res = http.send(
                    HttpRequest.newBuilder(URI(Imagery.url(tile.z, tile.x, tile.y)))
                        .timeout(Duration.ofSeconds(30))
                        .GET()
                        .build(),
                    HttpResponse.BodyHandlers.ofByteArray(),
                )
                if (res.statusCode() != 200) error("Imagery download failed (HTTP ${res.statusCode()}).")
                File(staging, "${tile.z}/${tile.x}/${tile.y}.jpg").apply { parentFile.mkdirs() }.writeBytes(res.body())
                done++
                progress[square.id] = Progress(done, all.size)
                changed()
            }
            val target = File(dir, square.id)
            target.deleteRecursively()
            if (!staging.renameTo(target)) error("Couldn't save the imagery (disk full?).")
            progress.remove(square.id)
        } catch (e: Exception) {
            progress[square.id] = Progress(done, all.size, e.message ?: "Couldn't get the imagery.")
        } finally {
            staging.deleteRecursively()
            changed()
        }
    }
}
