/*
 * Answers the embedded browser's requests by sending each URL path to one of four sources: a
 * bundled web resource, a terrain tile, an imagery tile, or a map file from the planner.
 * processRequest sets the status, mime type and body fields, and the whole reply is held in
 * memory. getResponseHeaders then reports those fields and adds the content policy to HTML.
 * readResponse copies the body out in chunks and advances a sent counter. Any failure becomes a
 * plain-text 404, and the fields carry one request's state from the first callback to the last.
 */
package com.cyletor.desktop

import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.net.URLDecoder
import kotlin.math.min

import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * The panel: serves the page from the application resources, map files and
 * tiles to the embedded browser. [CSP] limits the page to its own origin and
 * the base-map tile host.
 */
class AppPages(private val planner: Planner) : CefResourceHandlerAdapter() {

    /**
     * Stays 200 unless notFound sets it, and nothing here sets it back.
     */
    private var status = 200
    private var mime = "text/plain"
    private var body = ByteArray(0)
    /**
     * Count of body bytes already handed out by readResponse.
     */
    private var sent = 0

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        val uri = URI(request.getURL())
        val path = URLDecoder.decode(uri.rawPath ?: "/", Charsets.UTF_8)
        // For "o=5&n", o maps to "5" and n to an empty string. A repeated key keeps its last
        // value, and values are not URL-decoded.
        val query = uri.rawQuery?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=', "") }
            ?: emptyMap()

        // An exception inside this block, such as an unreadable file, turns the reply into a 404
        // through onFailure.
        runCatching {
            when {
                path == "/" -> resource("index.html")
                path.startsWith("/web/") -> resource(path.removePrefix("/web/"))
                // A slippy-map tile is three integers. Anything that is not
                // three integers never reaches the generator.
                path.startsWith("/dem/") -> {
                    // notFound sets the 404 fields, and the labelled return leaves the block
                    // before any tile is asked for.
                    val (z, x, y) = zxy(path) ?: return@runCatching notFound()
                    bytes("image/png", planner.terrain.demTile(z, x, y) ?: return@runCatching notFound())
                }

                path.startsWith("/imagery/") -> {
                    val (z, x, y) = zxy(path) ?: return@runCatching notFound()
                    bytes("image/jpeg", planner.satellite.tile(z, x, y) ?: return@runCatching notFound())
                }
                // The map files, whole or by byte range.
                path.startsWith("/files/") -> {
                    file(path.removePrefix("/files/"), query["o"]?.toLongOrNull(), query["n"]?.toIntOrNull())
                }
                else -> notFound()
            }
        }.onFailure { notFound() }

        // The body is already fully in memory, so CEF can go straight on to the headers.
        callback.Continue()
        return true
    }

    private fun resource(name: String) {
        // A name containing ".." is refused before the resource lookup.
        if (".." in name) return notFound()
        val stream = javaClass.getResourceAsStream("/web/$name") ?: return notFound()
        body = stream.use { it.readBytes() }
        mime = when {
            name.endsWith(".html") -> "text/html"
            name.endsWith(".js") -> "text/javascript"
            name.endsWith(".css") -> "text/css"
            name.endsWith(".svg") -> "image/svg+xml"
            name.endsWith(".png") -> "image/png"
            else -> "application/octet-stream"
        }
    }

    /**
     * `/files/…` serves map files out of [Planner.maps] by name.
     *
     * `?o=&n=` gets a byte range instead of the whole file, read with a seek.
     */
    private fun file(rawName: String, offset: Long?, limit: Int?) {
        // Planner.maps.file decides which names exist, and a null result becomes a 404.
        val file = planner.maps.file(rawName) ?: return notFound()

        mime = when {
            file.name.endsWith(".pbf") -> "application/x-protobuf"
            file.name.endsWith(".json") -> "application/json"
            else -> "application/octet-stream"
        }

        if (offset == null || limit == null) {
            body = file.readBytes()
            return
        }

        val size = file.length()
        // With a 100-byte file, o=90 and n=50 give a length of min(50, 10) = 10. An o of 100 or a
        // negative o, or an n of 0, gives a 404.
        if (offset !in 0 until size || limit <= 0) return notFound()
        val length = minOf(limit.toLong(), size - offset).toInt()
        body = ByteArray(length)
        RandomAccessFile(file, "r").use {
            it.seek(offset)
            it.readFully(body)
        }
    }

    private fun zxy(path: String): Triple<Int, Int, Int>? {
        // Segments that are not integers are skipped. "/dem/12/2200/1343" gives (12, 2200, 1343),
        // but "/dem/12/2200/1343.png" yields only two numbers and so null.
        val numbers = path.split('/').mapNotNull { it.toIntOrNull() }
        if (numbers.size != 3) return null
        return Triple(numbers[0], numbers[1], numbers[2])
    }

    private fun bytes(type: String, b: ByteArray) {
        mime = type
        body = b
    }

    private fun notFound() {
        status = 404
        mime = "text/plain"
        body = "not found".toByteArray()
    }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
        response.setStatus(status)
        response.setMimeType(mime)
        // Only HTML replies carry the CSP header.
        if (mime == "text/html") response.setHeaderByName("Content-Security-Policy", CSP, true)
        // Reports the full length of the buffered body.
        responseLength.set(body.size)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        // Returning false with zero bytes read ends the response.
        if (sent >= body.size) {
            bytesRead.set(0)
            return false
        }
        // A 10000-byte body read 4096 at a time goes out as 4096, 4096 and 1808 bytes, and the
        // next call ends the response.
        val n = min(bytesToRead, body.size - sent)
        System.arraycopy(body, sent, dataOut, 0, n)
        sent += n
        bytesRead.set(n)
        return true
    }

    companion object {
        // Sent with every HTML page.
        private const val CSP =
            "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; " +
                "img-src 'self' data: blob: https://tiles.openfreemap.org; " +
                "connect-src 'self' https://tiles.openfreemap.org; " +
                "worker-src blob:; child-src blob:"
    }
}
