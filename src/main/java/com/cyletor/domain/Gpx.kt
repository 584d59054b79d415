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

    data class Point(val name: String?, val type: String?, val note: String?, val elevationM: Double?, val lat: Double, val lon: Double)

    /** A file's name, its waypoints, and its routes and tracks as [lines]. */
    data class Result(val name: String?, val waypoints: List<Point>, val lines: List<GpxRoute>)

    /**
     * Reads GPX 1.0 or 1.1. The type is `<type>`, else the `<sym>` many devices use for it ("Campground",
     * "Flag, Blue"); the note is `<desc>`, else `<cmt>`. A track's segments join into one line, and lines
     * with fewer than two points are dropped.
     */
    fun read(xml: String): Result {
        val f = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val root = f.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }.parse(InputSource(StringReader(xml))).documentElement
        fun Element.kids(n: String) = (0 until childNodes.length).map { childNodes.item(it) }
            .filterIsInstance<Element>().filter { (it.localName ?: it.tagName) == n }
        fun Element.text(n: String) = kids(n).firstOrNull()?.textContent?.trim()?.ifEmpty { null }
        fun Element.ll() = getAttribute("lat").toDoubleOrNull()?.let { a -> getAttribute("lon").toDoubleOrNull()?.let { LL(a, it) } }
        val points = root.kids("wpt").mapNotNull { w ->
            w.ll()?.let { Point(w.text("name"), w.text("type") ?: w.text("sym"), w.text("desc") ?: w.text("cmt"), w.text("ele")?.toDoubleOrNull(), it.lat, it.lon) }
        }
        val routes = root.kids("rte").map { GpxRoute(it.text("name") ?: "Imported route", it.kids("rtept").mapNotNull { p -> p.ll() }) }
        val tracks = root.kids("trk").map { t ->
            GpxRoute(t.text("name") ?: "Imported track", t.kids("trkseg").flatMap { s -> s.kids("trkpt").mapNotNull { it.ll() } })
        }
        val name = root.kids("metadata").firstOrNull()?.text("name") ?: root.text("name")
        return Result(name, points, (routes + tracks).filter { it.points.size >= 2 })
    }

    /** GPX 1.1 with the waypoints (kind as `<type>`), [lines] as routes and [tracks] as tracks. */
    fun write(name: String, tracks: List<GpxRoute>, waypoints: List<Waypoint>, lines: List<GpxRoute>): String {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun at(lat: Double, lon: Double) = String.format(Locale.ROOT, "lat=\"%.7f\" lon=\"%.7f\"", lat, lon)
        val b = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<gpx version=\"1.1\" creator=\"TopoKin\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            .append("<metadata><name>${esc(name)}</name></metadata>\n")
        waypoints.forEach {
            b.append("<wpt ${at(it.lat, it.lon)}><time>${Instant.ofEpochMilli(it.createdAt)}</time>")
                .append("<name>${esc(it.name)}</name><type>${it.kind.name.lowercase()}</type></wpt>\n")
        }
        lines.forEach { r ->
            b.append("<rte><name>${esc(r.name)}</name>")
            r.points.forEach { b.append("<rtept ${at(it.lat, it.lon)}/>") }
            b.append("</rte>\n")
        }
        tracks.forEach { r ->
            b.append("<trk><name>${esc(r.name)}</name><trkseg>")
            r.points.forEach { b.append("<trkpt ${at(it.lat, it.lon)}/>") }
            b.append("</trkseg></trk>\n")
        }
        return b.append("</gpx>\n").toString()
    }
}
