package com.cyletor.client

import com.cyletor.domain.Tile
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.text.Normalizer
import java.time.Duration
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Named places near a point, from the map squares' search files: `search.json`, an array of
 * `{name, kind, lat, lon, detail}`. [get] fetches `<webBase>/maps/file/<square>/search.json`; the
 * caller may answer installed squares from disk, so searching works offline. A square whose file
 * can't be had is left out.
 */
class PlaceSearch(private val webBase: () -> String, private val get: (String) -> String) {
    data class Item(val name: String, val kind: String, val lat: Double, val lon: Double, val detail: String)
    data class Hit(val item: Item, val distanceKm: Double)

    /**
     * Up to [limit] places within [radiusKm] whose name holds [query] (every place for a blank
     * one), ignoring case and accents: whole-name matches first, then names starting with it,
     * then a word starting with it, then anywhere; nearer first within each.
     */
    fun search(query: String, lat: Double, lon: Double, radiusKm: Double, limit: Int): List<Hit> {
        val folded = fold(query.trim())
        val dLat = radiusKm / KM_PER_DEGREE
        val dLon = dLat / cos(Math.toRadians(lat)).coerceAtLeast(0.05)
        // Near the poles the circle spans too many squares: the point's own square then.
        val squares = Tile.inBounds(lon - dLon, lat - dLat, lon + dLon, lat + dLat, MAX_SQUARES)
            .ifEmpty { Tile.inBounds(lon, lat, lon, lat, 1) }.filter { it.buildable }
        val base = webBase().trimEnd('/')
        // Every square's file is asked for at once; one that fails counts as empty.
        val items = runBlocking(Dispatchers.IO) {
            squares.map { square ->
                async {
                    runCatching { parse(get("$base/maps/file/${square.id}/search.json")) }.getOrDefault(emptyList())
                }
            }.awaitAll()
        }.flatten().distinct()
        return items.mapNotNull { item ->
            val rank = rank(fold(item.name), folded) ?: return@mapNotNull null
            Triple(rank, km(lat, lon, item.lat, item.lon), item).takeIf { it.second <= radiusKm }
        }.sortedWith(compareBy({ it.first }, { it.second })).take(limit).map { Hit(it.third, it.second) }
    }

    private fun rank(name: String, query: String): Int? = when {
        query.isEmpty() || name == query -> 0
        name.startsWith(query) -> 1
        name.split(' ', '-').any { it.startsWith(query) } -> 2
        query in name -> 3
        else -> null
    }

    private fun parse(json: String): List<Item> = JSONArray(json).map { entry ->
        (entry as JSONObject).let {
            Item(it.getString("name"), it.optString("kind"), it.getDouble("lat"), it.getDouble("lon"),
                it.optString("detail"))
        }
    }

    private companion object {
        const val KM_PER_DEGREE = 111.2
        const val MAX_SQUARES = 16
        val MARKS = Regex("\\p{M}+")

        /** Decomposed, so accents become marks of their own that can be dropped. */
        fun fold(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(MARKS, "").lowercase()

        fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val halfDLat = Math.toRadians(lat2 - lat1) / 2
            val halfDLon = Math.toRadians(lon2 - lon1) / 2
            val haversine = sin(halfDLat) * sin(halfDLat) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(halfDLon) * sin(halfDLon)
            return 2 * 6371 * asin(sqrt(haversine.coerceAtMost(1.0)))
        }
    }
}

private val http = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build()

/** The body of a GET as text; throws unless the answer is 200. */
fun httpGet(url: String): String {
    val res = http.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30)).GET().build(),
        HttpResponse.BodyHandlers.ofString())
    if (res.statusCode() != 200) throw IOException("HTTP ${res.statusCode()} from $url")
    return res.body()
}
