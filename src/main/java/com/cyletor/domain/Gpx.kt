package com.cyletor.domain

import com.cyletor.model.Waypoint
import java.io.StringReader
import java.time.Instant
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/** A named line of points: a route or a track. */
data class GpxRoute(val name: String, val points: List<LL>)

/** GPX files: reading what other apps export, and writing the library as GPX 1.1. */
object Gpx {

    data class Point(
        val name: String?,
        val type: String?,
        val note: String?,
        val elevationM: Double?,
        val lat: Double,
        val lon: Double,
    )

    /** A file's name, its waypoints, and its routes and tracks as [lines]. */
    data class Result(val name: String?, val waypoints: List<Point>, val lines: List<GpxRoute>)

    /**
     * Reads GPX 1.0 or 1.1. The type is `<type>`, else the `<sym>` many devices use for it ("Campground",
     * "Flag, Blue"); the note is `<desc>`, else `<cmt>`. A track's segments join into one line, and lines
     * with fewer than two points are dropped.
     */
    fun read(xml: String): Result {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        // A quiet error handler: a broken file still throws, without the parser also printing to stderr.
        val builder = factory.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }
        val root = builder.parse(InputSource(StringReader(xml))).documentElement
        // By local name, so the GPX 1.0 and 1.1 namespaces read alike.
        fun Element.kids(name: String) = (0 until childNodes.length).map { childNodes.item(it) }
            .filterIsInstance<Element>().filter { (it.localName ?: it.tagName) == name }
        fun Element.text(name: String) = kids(name).firstOrNull()?.textContent?.trim()?.ifEmpty { null }
        fun Element.ll(): LL? {
            val lat = getAttribute("lat").toDoubleOrNull() ?: return null
            val lon = getAttribute("lon").toDoubleOrNull() ?: return null
            return LL(lat, lon)
        }
        val points = root.kids("wpt").mapNotNull { wpt ->
            wpt.ll()?.let {
                Point(wpt.text("name"), wpt.text("type") ?: wpt.text("sym"), wpt.text("desc") ?: wpt.text("cmt"),
                    wpt.text("ele")?.toDoubleOrNull(), it.lat, it.lon)
            }
        }
        val routes = root.kids("rte").map { rte ->
            GpxRoute(rte.text("name") ?: "Imported route", rte.kids("rtept").mapNotNull { it.ll() })
        }
        val tracks = root.kids("trk").map { trk ->
            val trackPoints = trk.kids("trkseg").flatMap { segment -> segment.kids("trkpt").mapNotNull { it.ll() } }
            GpxRoute(trk.text("name") ?: "Imported track", trackPoints)
        }
        val name = root.kids("metadata").firstOrNull()?.text("name") ?: root.text("name")
        return Result(name, points, (routes + tracks).filter { it.points.size >= 2 })
    }

    /** GPX 1.1 with the waypoints (kind as `<type>`), [lines] as routes and [tracks] as tracks. */
    fun write(name: String, tracks: List<GpxRoute>, waypoints: List<Waypoint>, lines: List<GpxRoute>): String {
        fun esc(text: String) =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun at(lat: Double, lon: Double) = String.format(Locale.ROOT, "lat=\"%.7f\" lon=\"%.7f\"", lat, lon)
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<gpx version=\"1.1\" creator=\"TopoKin\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            .append("<metadata><name>${esc(name)}</name></metadata>\n")
        waypoints.forEach {
            out.append("<wpt ${at(it.lat, it.lon)}><time>${Instant.ofEpochMilli(it.createdAt)}</time>")
                .append("<name>${esc(it.name)}</name><type>${it.kind.name.lowercase()}</type></wpt>\n")
        }
        lines.forEach { route ->
            out.append("<rte><name>${esc(route.name)}</name>")
            route.points.forEach { out.append("<rtept ${at(it.lat, it.lon)}/>") }
            out.append("</rte>\n")
        }
        tracks.forEach { track ->
            out.append("<trk><name>${esc(track.name)}</name><trkseg>")
            track.points.forEach { out.append("<trkpt ${at(it.lat, it.lon)}/>") }
            out.append("</trkseg></trk>\n")
        }
        return out.append("</gpx>\n").toString()
    }
}
