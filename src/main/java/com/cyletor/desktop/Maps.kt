package com.cyletor.desktop

import com.cyletor.domain.Imagery
import com.cyletor.domain.Tile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * The desktop app's offline map squares.
 *
 * A square is fetched by asking the reached relay to build it, then downloading its files
 * from the relay into [root]. A directory `<id>` containing style.json (plus public.pmtiles
 * and metadata.json) dropped into [root] by hand is picked up the same way, with no server
 * round-trip.
 *
 * Fetches run on their own threads and report through [progress()].
 */
class Maps(
    /** `<data>/maps/` — one directory per square (`<id>/style.json`, `public.pmtiles`, …). */
    val root: File,
    /** The reached relay's web base URL — the base the request/file calls go to. */
    private val relayWebBase: () -> String,
    private val changed: () -> Unit,
) {
    /** Called before installed square files are deleted or replaced, so whoever holds
     *  them open can let go first. */
    @Volatile
    var releaseFiles: () -> Unit = {}

    init { root.mkdirs() }

    /** State of a square being fetched/built — sideloaded squares never show up here. */
    data class Progress(
        /** "asking" (request in flight), "building" (relay is building it),
         *  "downloading" (file copy in progress), "failed". */
        val state: String,
        val doneBytes: Long = 0,
        val totalBytes: Long = 0,
        val error: String? = null,
    )

    /** Installed square ids, sorted. */
    fun installed(): List<String> = root.listFiles()
        ?.filter { !it.name.startsWith(".") && File(it, "style.json").isFile }
        ?.map { it.name }
        ?.sorted()
        ?: emptyList()

    /** Squares being fetched/built right now. Fresh map — callers can't mutate ours. */
    fun progress(): Map<String, Progress> = HashMap(progress)

    /** One installed square. Sizes come from walking the directory; builtAt/bbox from
     *  metadata.json (both optional — a square may lack them). */
    data class Square(
        val id: String,
        val sizeBytes: Long,
        val builtAt: String?,
        /** No public.pmtiles in the square's directory. */
        val outdated: Boolean,
        val bbox: List<Double>?,
    )

    fun squares(): List<Square> = installed().map { id ->
        val dir = File(root, id)
        // Missing or unreadable metadata gives null, and builtAt becomes null too.
        val meta = runCatching { JSONObject(File(dir, "metadata.json").readText()) }.getOrNull()
        Square(
            id,
            sizeBytes = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() },
            builtAt = meta?.optString("built_at")?.takeIf { it.isNotBlank() },
            outdated = !File(dir, CURRENT_LAYER_FILE).isFile,
            bbox = bbox(id),
        )
    }

    fun bbox(id: String): List<Double>? = runCatching {
        val a = JSONObject(File(root, "$id/metadata.json").readText()).getJSONArray("bbox")
        // Null unless "bbox" holds at least four numbers; extra entries are ignored.
        List(4) { a.getDouble(it) }
    }.getOrNull()

    /** Remove one installed square. [releaseFiles] is invoked first so nothing is holding
     *  the square's files open when they go. */
    fun delete(id: String) {
        // Only ids that Tile.parse accepts ever reach deleteRecursively.
        require(Tile.parse(id) != null) { "No such map square." }
        releaseFiles()
        File(root, id).deleteRecursively()
        changed()
    }

    /**
     * An installed square's file ("<id>/public.pmtiles") — null unless the path resolves
     * to a real file inside [root].
     */
    fun file(path: String): File? {
        val f = File(root, path).canonicalFile
        // The appended separator rejects [root] itself and sibling directories sharing its prefix,
        // such as "maps2".
        if (!f.path.startsWith(root.canonicalPath + File.separator)) return null
        return if (f.isFile) f else null
    }

    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    /**
     * Written from fetch threads and read by callers at the same time.
     */
    private val progress = ConcurrentHashMap<String, Progress>()

    /**
     * Fetch every square inside the bounds that isn't already installed. Throws when the
     * bounds hold more than [MAX_AT_ONCE] squares. Returns how many fetches started.
     */
    fun request(west: Double, south: Double, east: Double, north: Double): Int {
        val have = installed().toSet()
        val all = Tile.inBounds(west, south, east, north, MAX_AT_ONCE)
        // An empty result from inBounds is treated as too many squares.
        if (all.isEmpty()) throw IllegalArgumentException("That's more than $MAX_AT_ONCE map squares; zoom in.")
        return getSquares(all.filter { it.id !in have }.map { it.id })
    }

    /**
     * Ask the reached relay for each of [ids] and copy it down. Unparseable, in-flight and
     * unbuildable ids are skipped; the batch is capped at [MAX_AT_ONCE].
     * Returns how many fetches actually started.
     */
    fun getSquares(ids: List<String>): Int {
        // The cap applies after filtering, so only fetches that actually start count toward
        // [MAX_AT_ONCE].
        val tiles = ids.mapNotNull(Tile::parse)
            .filter { it.buildable && !progress.containsKey(it.id) }
            .take(MAX_AT_ONCE)
        for (tile in tiles) {
            // Marked before the thread starts, so a repeat call sees the id as in flight.
            progress[tile.id] = Progress("asking")
            // Daemon threads don't keep the app alive on exit.
            Thread({ fetch(tile) }, "map-${tile.id}").apply { isDaemon = true }.start()
        }
        changed()
        return tiles.size
    }

    /**
     * Re-fetch [id] asking the relay for `public.pmtiles` (the `need` field of the request)
     * and install the result over the square on disk. No-op when already in flight; throws
     * when [id] isn't a valid square id.
     */
    fun update(id: String) {
        val tile = Tile.parse(id) ?: throw IllegalArgumentException("No such map square.")
        // A "failed" entry also counts, so update stays a no-op until clearFailed().
        if (progress.containsKey(id)) return
        progress[id] = Progress("asking")
        Thread({ fetch(tile, need = CURRENT_LAYER_FILE) }, "map-$id").apply { isDaemon = true }.start()
        changed()
    }

    private fun fetch(tile: Tile, need: String? = null) {
        // Trimmed so "$base/maps/..." never gets a double slash.
        val base = relayWebBase().trimEnd('/')
        try {
            val req = JSONObject().put("cell", JSONArray().put(tile.x).put(tile.y))
            if (need != null) req.put("need", need)
            var status = post("$base/maps/request", req)
            while (status.optString("state") == "building") {
                progress[tile.id] = Progress("building")
                changed()
                Thread.sleep(10_000)
                status = get("$base/maps/status/${tile.id}")
            }
            // Any state but "ready", including a missing one, fails with the relay's error text or
            // a generic message.
            if (status.optString("state") != "ready") {
                error(status.optString("error").ifBlank { "The map build failed." })
            }
            val files = status.getJSONArray("files")
            // Only listed files count toward the total. The search file is extra, and done runs
            // across all files, so the percentage covers the whole square.
            val total = (0 until files.length()).sumOf { files.getJSONObject(it).getLong("size") }

            // The staging name starts with "." so installed() never lists it, and a square only
            // shows up once the finished directory is renamed into place. Clearing it first
            // discards leftovers from an earlier failed attempt.
            val staging = File(root, ".dl-${tile.id}").apply { deleteRecursively(); mkdirs() }
            var done = 0L
            for (i in 0 until files.length()) {
                val name = files.getJSONObject(i).getString("name")
                val out = File(staging, name).canonicalFile
                // The name is resolved before the check, so a relay name such as "../x" that lands
                // outside staging is refused. The trailing separator also rejects a sibling that
                // merely shares the prefix, such as ".dl-<id>2".
                if (!out.path.startsWith(staging.canonicalPath + File.separator)) {
                    error("The relay sent an invalid file name.")
                }
                out.parentFile.mkdirs()
                val res = http.send(
                    HttpRequest.newBuilder(URI("$base/maps/file/${tile.id}/$name")).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream(),
                )
                res.body().use { input ->
                    // One bad file aborts the whole square; nothing is installed. Inside use, so the
                    // connection is let go of.
                    if (res.statusCode() != 200) error("Download failed (HTTP ${res.statusCode()}).")
                    out.outputStream().use { output ->
                        val buf = ByteArray(256 * 1024)
                        // Reset for each file, so the first chunk of every file reports at once.
                        // After that, at most one update goes out per 500 ms.
                        var lastReport = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            if (System.currentTimeMillis() - lastReport > 500) {
                                lastReport = System.currentTimeMillis()
                                progress[tile.id] = Progress("downloading", done, total)
                                changed()
                            }
                        }
                    }
                }
            }
            // The offline-search file rides along best-effort: a relay without it just
            // means the square has no search file.
            runCatching {
                val r = http.send(
                    HttpRequest.newBuilder(URI("$base/maps/file/${tile.id}/$SEARCH_FILE")).GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray(),
                )
                // Any status other than 200, or any error here, just leaves the square without a
                // search file.
                if (r.statusCode() == 200) File(staging, SEARCH_FILE).writeBytes(r.body())
            }

            // Install over whatever was there for the same id, letting go of open files first.
            releaseFiles()
            val finalDir = File(root, tile.id)
            finalDir.deleteRecursively()
            if (!staging.renameTo(finalDir)) error("Couldn't install the map square (disk full?).")

            // Only success clears the entry; the single changed() below reports both outcomes.
            progress.remove(tile.id)
        } catch (e: Exception) {
            // Every failure (HTTP, JSON, disk, interrupted sleep) ends here. The "failed" entry
            // stays until clearFailed(), and until then getSquares() and update() treat the id as
            // in flight and skip it.
            progress[tile.id] = Progress("failed", error = e.message ?: "Couldn't get that map square.")
        }
        changed()
    }

    /** Forget failed attempts. */
    fun clearFailed() {
        progress.entries.removeIf { it.value.state == "failed" }
        changed()
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val res = http.send(
            HttpRequest.newBuilder(URI(url))
                .header("content-type", "application/json")
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // The status code is not checked; a non-JSON body throws and the fetch is recorded as
        // failed.
        return JSONObject(res.body())
    }

    private fun get(url: String): JSONObject {
        val res = http.send(
            HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30)).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        return JSONObject(res.body())
    }

    /**
     * The composite MapLibre style for the installed squares, or null when nothing loads.
     *
     * One source per square, never merged: each source id gets "~N" appended, and every
     * layer referencing it is copied once per square carrying that source.
     *
     * [base] is the origin the squares' `file://{region_dir}` paths are rewritten to
     * (`<base>/files/<id>`).
     * [area] (west, south, east, north): only the squares touching it.
     * [overview]: one square per [OVERVIEW_TILE_ZOOM] tile, only the [OVERVIEW_SOURCE]
     * source and only background plus [OVERVIEW_LAYERS] layers.
     */
    fun style(
        base: String,
        area: List<Double>? = null,
        overview: Boolean = false,
    ): String? {
        val all = installed()
        if (all.isEmpty()) return null
        // A missing or wrongly sized area means no filter. Unparseable ids are kept.
        val inArea = if (area == null || area.size != 4) all else all.filter { id ->
            val t = Tile.parse(id) ?: return@filter true
            // The comparisons are strict, so a square that only shares an edge with the area is
            // left out.
            t.west < area[2] && t.east > area[0] && t.south < area[3] && t.north > area[1]
        }
        // Squares whose centres fall in the same zoom-9 tile collapse to the first in sorted
        // order. All unparseable ids share the null key, so at most one of them survives.
        val ids = if (!overview) inArea else
            inArea.groupBy {
                Tile.parse(it)?.let { t ->
                    Imagery.xyzAt((t.south + t.north) / 2, (t.west + t.east) / 2, OVERVIEW_TILE_ZOOM)
                }
            }.map { it.value.first() }
        val styles = ids.mapNotNull { id -> loadStyle(base, id)?.let { id to it } }
            .ifEmpty {
                // Nothing in the area loads: fall back to the first installed square whose
                // style loads, as a template only (it contributes no sources).
                listOfNotNull(
                    all.firstNotNullOfOrNull { id -> loadStyle(base, id) }?.let { "" to it },
                )
            }
        if (styles.isEmpty()) return null
        // The template: the square with the most layers supplies everything but
        // sources and layers.
        val template = JSONObject(styles.maxBy { (_, s) -> s.getJSONArray("layers").length() }.second.toString())
        val sources = JSONObject()
        styles.forEachIndexed { i, (id, s) ->
            if (id.isNotEmpty()) {
                val own = s.getJSONObject("sources")
                for (name in own.keys()) {
                    // Overview: only the basemap source rides along.
                    if (overview && name != OVERVIEW_SOURCE) continue
                    // The suffix is the square's index in styles, so the second style's "basemap"
                    // becomes "basemap~1". Layer copies below rebuild the same name from the same
                    // index.
                    sources.put("$name~$i", own.getJSONObject(name))
                }
            }
        }
        val layers = JSONArray()
        val tl = template.getJSONArray("layers")
        for (j in 0 until tl.length()) {
            val layer = tl.getJSONObject(j)
            if (overview && layer.optString("type") != "background"
                && layer.optString("id") !in OVERVIEW_LAYERS) continue
            val src = layer.optString("source").takeIf { it.isNotEmpty() }
            if (src == null) { // no source (e.g. background): kept once as is
                layers.put(layer)
                continue
            }
            // One copy per square carrying this source (styles WITHOUT it simply drop out).
            styles.indices.filter { sources.has("$src~$it") }.forEach { i ->
                layers.put(
                    JSONObject(layer.toString())
                        .put("id", "${layer.getString("id")}~$i")
                        .put("source", "$src~$i"),
                )
            }
        }
        return template.put("sources", sources).put("layers", layers).toString()
    }

    private fun loadStyle(base: String, id: String): JSONObject? = runCatching {
        JSONObject(
            File(root, "$id/style.json").readText()
                .replace("file://{region_dir}", "$base/files/$id"),
        )
    }.getOrNull()

    companion object {
        const val MAX_AT_ONCE = 12

        /** Tile zoom used to group squares for the overview: one square per tile. */
        private const val OVERVIEW_TILE_ZOOM = 9

        private const val OVERVIEW_SOURCE = "basemap"
        private val OVERVIEW_LAYERS = setOf(
            "water-fill", "water-line",
            "road-major-casing", "road-major", "road-highway-casing", "road-highway",
            "place-label",
        )

        /** What [update] asks the relay for — and the marker of a current square on disk:
         *  squares() reports outdated when this file is missing. */
        const val CURRENT_LAYER_FILE = "public.pmtiles"

        /** A square's bundled offline-search file, downloaded alongside the square's
         *  files when the relay has it. */
        const val SEARCH_FILE = "search.json"
    }
}
