/*
 * Keeps a store of waypoints and routes, and imports and exports them as GPX and JSON. Every write
 * trims names, folders and notes, cuts them to fixed lengths and turns blank text into a default
 * or null. Each mutating method calls the changed callback after its store writes. GPX import goes
 * through saveWaypoint and saveRoute, so imported items get the same checks and the same limits as
 * items entered by hand.
 */
package com.cyletor.desktop

import com.cyletor.domain.Gpx
import com.cyletor.domain.GpxRoute
import com.cyletor.domain.LL
import com.cyletor.model.Waypoint
import com.cyletor.model.WaypointKind
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Waypoints and routes kept in the store; every change is reported through [changed].
 */
class Library(private val store: Store, private val changed: () -> Unit) {

    fun waypoints(): List<Store.Waypoint> = store.waypoints()
    fun routes(): List<Store.Route> = store.routes()

    /** id null = new waypoint; an existing id keeps its id, creation time and source. */
    fun saveWaypoint(id: String?, name: String, kind: String, folder: String?,
                     note: String?, lat: Double, lon: Double, sourceId: String? = null): String {
        // The check runs before the store is touched, so a point off the map throws
        // IllegalArgumentException and nothing is saved.
        require(lat in -90.0..90.0 && lon in -180.0..180.0) { "That spot isn't on the map." }
        // The kind is matched case-insensitively against the WaypointKind names. Any string that
        // is not one of those names becomes GENERIC.
        val k = runCatching { WaypointKind.valueOf(kind.uppercase()) }.getOrDefault(WaypointKind.GENERIC)
        // If the given id is not in the store, old is null and a fresh UUID is used, so the
        // caller's id is dropped.
        val old = id?.let { i -> store.waypoints().firstOrNull { it.id == i } }
        // Text is trimmed and then cut, for example a name of "   " becomes "Place". A stored
        // sourceId wins over the one passed in, which is used only when old has none.
        val w = Store.Waypoint(
            id = old?.id ?: UUID.randomUUID().toString(),
            name = name.trim().take(60).ifEmpty { "Place" },
            kind = k.name,
            folder = folder?.trim()?.take(40)?.ifEmpty { null },
            note = note?.trim()?.take(300)?.ifEmpty { null },
            lat = lat, lon = lon,
            createdAt = old?.createdAt ?: System.currentTimeMillis(),
            sourceId = old?.sourceId ?: sourceId,
        )
        store.putWaypoint(w)
        // The callback runs once per save, so importing 3 points and 2 lines fires it 5 times.
        changed()
        return w.id
    }

    fun saveRoute(id: String?, name: String, folder: String?,
                  points: List<Pair<Double, Double>>): String {
        // Fewer than two points throws before any lookup or write.
        require(points.size >= 2) { "A route needs at least two points." }
        val old = id?.let { i -> store.routes().firstOrNull { it.id == i } }
        val r = Store.Route(
            id = old?.id ?: UUID.randomUUID().toString(),
            name = name.trim().take(60).ifEmpty { "Route" },
            folder = folder?.trim()?.take(40)?.ifEmpty { null },
            points = points,
            createdAt = old?.createdAt ?: System.currentTimeMillis(),
        )
        store.putRoute(r)
        changed()
        return r.id
    }

    /** Move the waypoints and routes with the given ids into a folder; a blank folder means none. */
    fun move(ids: Collection<String>, folder: String?) {
        // Uses the same folder rule as the save methods: trim, cut to 40, blank becomes null.
        val f = folder?.trim()?.take(40)?.ifEmpty { null }
        // Ids that match neither list are skipped, and changed still fires once even if nothing
        // matched.
        store.waypoints().filter { it.id in ids }.forEach { store.putWaypoint(it.copy(folder = f)) }
        store.routes().filter { it.id in ids }.forEach { store.putRoute(it.copy(folder = f)) }
        changed()
    }

    fun delete(ids: Collection<String>) {
        // The same ids go to both tables, so callers need not say which kind each id is.
        store.delete("waypoints", ids)
        store.delete("routes", ids)
        changed()
    }

    /** Import GPX: everything lands in one folder named for the GPX name or, failing that, the file. */
    fun importGpx(xml: String, fileName: String): Pair<Int, Int> {
        val gpx = Gpx.read(xml)
        // With no GPX name, "hike.gpx" gives the folder "hike", while ".gpx" gives an empty string
        // and so "Imported".
        val folder = (gpx.name ?: fileName.substringBeforeLast('.')).trim().take(40).ifEmpty { "Imported" }
        // The note joins the point's note and its elevation, cut to whole metres (1234.7 gives
        // "GPS elevation 1234 m"). If both are missing, the note is null.
        gpx.waypoints.forEach { p ->
            saveWaypoint(null, p.name ?: "Imported point", kindFor(p.type), folder,
                listOfNotNull(p.note, p.elevationM?.let { "GPS elevation ${it.toInt()} m" })
                    .joinToString("\n").ifEmpty { null },
                p.lat, p.lon)
        }
        // Gpx.read drops lines with fewer than two points, which saveRoute would refuse.
        gpx.lines.forEach { l -> saveRoute(null, l.name, folder, l.points.map { it.lat to it.lon }) }
        // Returns (waypoints read, lines saved); every import makes new items, because each save
        // passes a null id.
        return gpx.waypoints.size to gpx.lines.size
    }

    /** GPX export: the whole library, or just the given items. */
    fun exportGpx(name: String, ids: Collection<String>): String {
        // An empty id collection exports the whole library.
        val ws = store.waypoints().filter { ids.isEmpty() || it.id in ids }.map {
            Waypoint(id = it.id, name = it.name, kind = WaypointKind.valueOf(it.kind),
                lat = it.lat, lon = it.lon, createdAt = it.createdAt, folder = it.folder)
        }
        val rs = store.routes().filter { ids.isEmpty() || it.id in ids }
            .map { GpxRoute(it.name, it.points.map { p -> LL(p.first, p.second) }) }
        return Gpx.write(name, emptyList(), ws, lines = rs)
    }

    /** The whole library as JSON. */
    fun json(): JSONObject =
        JSONObject()
            .put("waypoints", JSONArray().apply {
                // Missing values are written as JSONObject.NULL, so every key is present in each
                // object.
                store.waypoints().forEach { w ->
                    put(JSONObject().put("id", w.id).put("name", w.name)
                        .put("kind", w.kind.lowercase()).put("folder", w.folder ?: JSONObject.NULL)
                        .put("note", w.note ?: JSONObject.NULL)
                        .put("lat", w.lat).put("lon", w.lon).put("at", w.createdAt)
                        .put("sourceId", w.sourceId ?: JSONObject.NULL))
                }
            })
            .put("routes", JSONArray().apply {
                // Points are stored as (lat, lon) pairs and are flipped when written out.
                store.routes().forEach { r ->
                    put(JSONObject().put("id", r.id).put("name", r.name)
                        .put("folder", r.folder ?: JSONObject.NULL).put("at", r.createdAt)
                        .put("points", JSONArray().apply {
                            // [lon, lat], GeoJSON order.
                            r.points.forEach { p -> put(JSONArray().put(p.second).put(p.first)) }
                        }))
                }
            })

    companion object {
        /** GPX <type> → the nearest pin shape. Unknown types fall back to GENERIC. */
        fun kindFor(type: String?): String {
            // A null type becomes an empty string, which matches no branch and so gives GENERIC.
            val t = type?.lowercase().orEmpty()
            // The first matching branch wins, so "camp parking" gives CAMP. Matching is by
            // substring, so "car" also matches inside longer words.
            return when {
                "camp" in t || "tent" in t || "lodging" in t -> "CAMP"
                "car" in t || "parking" in t || "vehicle" in t -> "VEHICLE"
                "trailhead" in t || "trail head" in t -> "TRAILHEAD"
                "water" in t || "spring" in t || "drinking" in t -> "WATER"
                "animal" in t || "wildlife" in t || "deer" in t || "elk" in t -> "ANIMAL"
                "meet" in t || "flag" in t -> "MEETING_POINT"
                "hazard" in t || "danger" in t || "warning" in t -> "HAZARD"
                else -> "GENERIC"
            }
        }
    }
}
