package com.cyletor.desktop

import com.cyletor.domain.Coordinates
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.cef.CefApp
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.json.JSONArray
import org.json.JSONObject

/** The JS contract of the hybrid web UI, answered from [Planner]. Pushes
 *  state via executeJavaScript("window.tkUpdate(...)") on every change. */
class Bridge(private val planner: Planner) : CefMessageRouterHandlerAdapter() {
    /**
     * Every command except subscribe runs in this scope on the IO dispatcher. The SupervisorJob
     * keeps one failed command from cancelling the scope, so later queries can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var page: CefBrowser? = null

    init {
        // This replaces any onChange handler the planner already held. Each change pushes a fresh
        // snapshot, but only while the subscribed browser still shows a page under ORIGIN.
        // Navigating away stops the pushes without clearing page, and they resume if the browser
        // returns to ORIGIN.
        planner.onChange = {
            page?.let { browser ->
                if (browser.url.startsWith("$ORIGIN/")) {
                    // The snapshot's JSON text is spliced straight into script source as a call
                    // argument. It goes through ascii first, as every reply from this class does.
                    val json = ascii(planner.snapshot().toString())
                    // The second argument is the script URL and the third the starting line. CEF
                    // uses them only to report script errors.
                    browser.executeJavaScript("window.tkUpdate($json)", "$ORIGIN/", 0)
                }
            }
        }
    }

    /**
     * Returning true tells the message router that this handler owns the query. Every path returns
     * true, so each query is answered through callback: immediately for rejected, malformed and
     * subscribe requests, otherwise when the launched coroutine finishes.
     */
    override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String,
                         persistent: Boolean, callback: CefQueryCallback): Boolean {
        // The check uses the calling frame's URL, not the browser's, so a subframe from another
        // origin is refused with 403 even inside an allowed page.
        if (!frame.url.startsWith("$ORIGIN/")) { callback.failure(403, "not allowed"); return true }
        // Unparseable request text is answered with 400 before any command lookup.
        val q = try { JSONObject(request) } catch (e: Throwable) { callback.failure(400, "bad request"); return true }
        // When cmd is absent or matches no branch below, the else branch throws, and the caller
        // gets a 500 with "unknown command".
        val cmd = q.optString("cmd")
        // Subscribe is answered synchronously with the current snapshot, and the calling browser
        // becomes the target of later pushes. A subscribe from another browser replaces the
        // earlier one.
        if (cmd == "subscribe") {
            page = browser
            callback.success(ascii(planner.snapshot().toString()))
            return true
        }
        scope.launch {
            try {
                // Each branch's value becomes the reply. getString, getDouble, getBoolean and
                // getJSONArray throw on missing or mistyped fields, which ends up in the catch as
                // a 500 carrying the exception message. The opt* reads fall back to defaults
                // instead. For example, invite without hours or uses asks for 24 hours and 1 use.
                val result: Any? = when (cmd) {
                    "state" -> planner.snapshot()
                    "unlock" -> planner.unlock(q.getString("passphrase"))
                    "setPassphrase" -> planner.setPassphrase(q.getString("passphrase"))
                    "invite" -> planner.invite(q.optLong("hours", 24), q.optInt("uses", 1))
                    "rename" -> planner.rename(q.getString("name"))
                    "updateDownload" -> planner.updater.download()
                    "updateInstall" -> {
                        // Shutdown starts only when install returns true. On false the app keeps
                        // running, and the reply is empty either way.
                        if (planner.updater.install()) {
                            // The installer has started: close the window and CEF, with a
                            // watchdog exit in case anything keeps the process alive.
                            SwingUtilities.invokeLater { window?.dispose(); CefApp.getInstance().dispose() }
                            // The thread is a daemon so it cannot keep the JVM alive by itself. If
                            // the disposal lets the process end within 10 seconds, this never
                            // fires; otherwise System.exit(0) ends it.
                            Thread { Thread.sleep(10_000); System.exit(0) }.apply { isDaemon = true }.start()
                        }
                        // Unit makes the branch answer with an empty string whatever install
                        // returned.
                        Unit
                    }
                    "units" -> { planner.units = q.getString("units") }
                    "search" -> planner.search(q.getString("q"), q.getDouble("lat"), q.getDouble("lon"))
                    "tripStart" -> planner.field.startTrip()
                    "tripEnd" -> planner.field.endTrip(planner.library)
                    "bearing" -> planner.field.sendBearing(q.getDouble("deg"), q.optString("label"))
                    "sketch" -> planner.sendSketch(q.optString("note"), q.getJSONArray("strokes").map { (it as JSONArray).latLons() })
                    "rally" -> planner.setRally(q.getDouble("lat"), q.getDouble("lon"), q.optString("name"))
                    "clearRally" -> planner.clearRally()
                    "join" -> planner.join(q.getString("link"), q.getString("name"))
                    "shareWaypoint" -> planner.shareWaypoint(q.getString("id"))
                    "shareRoute" -> planner.shareRoute(q.getString("id"))
                    "place" -> planner.sharePlace(q.getString("name"), q.getDouble("lat"), q.getDouble("lon"), q.optString("note"), q.optString("folder"))
                    "removeSketch" -> planner.removeSketch(q.getString("id"))
                    "share" -> { planner.field.sharing = q.getBoolean("on") }
                    "setRole" -> planner.setRole(q.getString("id"), q.getBoolean("admin"))
                    "removeMember" -> planner.removeMember(q.getString("id"))
                    "leaveGroup" -> planner.leaveGroup()
                    "aiCode" -> planner.aiCode()
                    "send" -> planner.sendText(q.getString("text"),
                        q.optString("to").ifEmpty { null }, q.optString("replyTo").ifEmpty { null })
                    "ping" -> planner.ping(q.getString("id"))
                    "react" -> planner.react(q.getString("id"), q.getString("emoji"))
                    "deleteMessage" -> planner.deleteMessage(q.getString("id"))
                    "createGroup" -> planner.createGroup(q.getString("name"))
                    "copy" -> Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(q.getString("text")), null)
                    "shareText" -> planner.shareText(q.getString("name"), q.getDouble("lat"), q.getDouble("lon"))
                    "elevation" -> planner.terrain.elevation(q.getDouble("lat"), q.getDouble("lon"))
                    "profile" -> planner.terrain.profile(q.getJSONArray("points").latLons())
                    "download" -> planner.maps.request(q.getDouble("west"), q.getDouble("south"),
                        q.getDouble("east"), q.getDouble("north"))
                    "clearFailed" -> { planner.maps.clearFailed(); planner.satellite.clearFailed() }
                    "deleteSquare" -> { planner.satellite.remove(q.getString("id")); planner.maps.delete(q.getString("id")) }
                    "radioScan" -> planner.field.scanRadios()
                    "radioPin" -> planner.field.hub.answerPin(q.optString("pin").ifEmpty { null })
                    // --- Maps & Data ---
                    "style" -> planner.maps.style(ORIGIN,
                        q.optJSONArray("area")?.let { a -> List(a.length()) { a.getDouble(it) } },
                        q.optBoolean("overview"))
                    "updateSquare" -> planner.maps.update(q.getString("id"))
                    "getSquares" -> planner.maps.getSquares(q.getJSONArray("ids").strings())
                    "saveSatellite" -> planner.satellite.save(q.getJSONArray("ids").strings())
                    "removeSatellite" -> planner.satellite.remove(q.getString("id"))
                    "unhideAll" -> planner.unhideAll()
                    "hide" -> planner.hide(q.getString("id"), q.optBoolean("hide", true))
                    "radioConnect" -> planner.field.connectRadio(
                        q.getString("address"), q.optString("name").ifBlank { "Radio" })
                    "radioDisconnect" -> planner.field.disconnectRadio(q.optBoolean("forget"))
                    "resetVault" -> planner.resetVault()
                    // Native file pickers back the GPX export and import.
                    "exportGpx" -> {
                        // The unfiltered name goes into the GPX content, with TopoKin used when
                        // none is given.
                        val name = q.optString("name").ifEmpty { "TopoKin" }
                        // Characters other than letters, digits, space, underscore, dot and hyphen
                        // are stripped from the suggested file name. For example, "Ridge/Loop #2"
                        // becomes "RidgeLoop 2.gpx"; if nothing is left, TopoKin.gpx is used.
                        val file = Files.save("Export GPX",
                            "${name.replace(Regex("[^A-Za-z0-9 _.-]"), "").trim()
                                .ifEmpty { "TopoKin" }}.gpx")
                        // When Files.save returns null, nothing is written and the page receives
                        // an empty reply.
                        if (file != null) {
                            file.writeText(planner.library.exportGpx(name, q.getJSONArray("ids").strings()))
                            // Only the file's name, not its path, is sent back to the page.
                            file.name
                        } else null
                    }
                    "importGpx" -> Files.open("Import GPX", "*.gpx")?.let { file ->
                        val (w, l) = planner.library.importGpx(file.readText(), file.name)
                        // The reply pairs the two values returned by importGpx with the chosen
                        // file's name. When Files.open returns null, the reply is empty.
                        JSONObject().put("waypoints", w).put("lines", l).put("file", file.name)
                    }
                    "saveWaypoint" -> planner.library.saveWaypoint(
                        q.optString("id").ifEmpty { null }, q.getString("name"),
                        q.optString("kind", "generic"), q.optString("folder"), q.optString("note"),
                        q.getDouble("lat"), q.getDouble("lon"), q.optString("sourceId").ifEmpty { null })
                    "saveRoute" -> planner.library.saveRoute(
                        q.optString("id").ifEmpty { null }, q.getString("name"),
                        q.optString("folder"), q.getJSONArray("points").latLons())
                    "deleteItems" -> planner.library.delete(q.getJSONArray("ids").strings())
                    "moveItems" -> planner.library.move(q.getJSONArray("ids").strings(), q.optString("folder"))
                    "markHere" -> planner.field.markHere(planner.library, q.optString("name"), q.optString("kind", "generic"))
                    // Open the desktop guide in the system browser.
                    "help" -> runCatching {
                        // runCatching absorbs any failure to open the system browser, so help
                        // never answers with an error. Success yields Unit and failure yields
                        // null, and both produce an empty reply.
                        Desktop.getDesktop()
                            .browse(URI(HELP_URL))
                    }.getOrNull()
                    // --- Map tab ---
                    "parseCoords" -> Coordinates.parse(q.getString("text"))
                        ?.let { (a, b) -> JSONArray().put(a).put(b) }
                    "systemLocation" -> planner.field.setSystem(q.getBoolean("on"))
                    "starlink" -> planner.field.setStarlink(q.getBoolean("on"))
                    else -> throw IllegalArgumentException("unknown command $cmd")
                }
                // Unit and null results are answered with an empty string.
                callback.success(if (result != null && result !is Unit) ascii(result.toString()) else "")
            } catch (e: Exception) {
                // The error text goes through ascii like success replies, and an exception without
                // a message gets the generic text.
                callback.failure(500, ascii(e.message ?: "Something went wrong."))
            }
        }
        // This returns before the launched command completes; from here on, the coroutine alone
        // answers through callback.
        return true
    }
}
