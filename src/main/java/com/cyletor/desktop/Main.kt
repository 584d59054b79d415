/*
 * Starts the desktop app by wiring a Planner to an embedded Chromium window. The Planner's log and
 * notifications are hooked up first. The CEF builder then keeps its install, cache and log files
 * under the data and log directories. The client serves pages for ORIGIN in-process, answers page
 * queries through Bridge, and vetoes navigations outside ORIGIN. The Swing frame is built later on
 * the event thread. Closing it disposes CEF, and the TERMINATED state then exits the JVM, which
 * runs the shutdown hook.
 */
package com.cyletor.desktop

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URI
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import me.friwi.jcefmaven.CefAppBuilder
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter
import me.friwi.jcefmaven.impl.progress.ConsoleProgressHandler
import org.cef.CefApp
import org.cef.CefSettings
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest
import org.json.JSONArray

/**
 * The host here must match the host passed to registerSchemeHandlerFactory, or the first page has
 * nothing to serve it.
 */
const val ORIGIN = "https://desktop.example"

const val HELP_URL = "https://docs.example/guide/desktop.html"

/**
 * Written once on the event thread and read by the notifier from other threads, hence volatile;
 * until the frame exists the notifier sees null and reports no focus.
 */
@Volatile
var window: JFrame? = null

fun main() {
    // End all child processes on any JVM exit path.
    Runtime.getRuntime().addShutdownHook(Thread { Children.endAll() })

    val dataDir = AppDirs.data
    val log = Log(File(AppDirs.logs, "topokin.log"))
    log("TopoKin ${BuildInfo.version} starting, data in $dataDir")

    val planner = Planner(dataDir) { log("[group] $it") }
    // Planner notifications are shown natively; Notifier is told whether
    // the window currently has focus.
    val notifier = Notifier { window?.isFocused ?: false }
    planner.notify = notifier::show

    val builder = CefAppBuilder().apply {
        setInstallDir(File(dataDir, "jcef"))
        setProgressHandler(ConsoleProgressHandler())
        cefSettings.windowless_rendering_enabled = false
        cefSettings.cache_path = File(dataDir, "browser").absolutePath
        cefSettings.log_file = File(AppDirs.logs, "browser.log").absolutePath
        cefSettings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_WARNING
        // Remote debugging only when the topokin.devtools property gives a port.
        System.getProperty("topokin.devtools")?.toIntOrNull()?.let { port ->
            addJcefArgs("--remote-debugging-port=$port")
        }
    }
    builder.setAppHandler(
        object : MavenCefAppHandlerAdapter() {
            override fun stateHasChanged(state: CefApp.CefAppState) {
                // Exiting here is the final step of a window close and fires the shutdown hook
                // that ends the child processes.
                if (state == CefApp.CefAppState.TERMINATED) exitProcess(0)
            }

            override fun onContextInitialized() {
                // Serve the app's pages in-process under ORIGIN.
                CefApp.getInstance()
                    .registerSchemeHandlerFactory("https", "desktop.example", PagesFactory(planner))
            }
        },
    )
    val cef = builder.build()
    val client = cef.createClient()
    val router = CefMessageRouter.create().apply {
        addHandler(Bridge(planner), true)
    }
    client.addMessageRouter(router)
    // External links open in the system browser; everything stays inside
    // the app origin.
    client.addRequestHandler(object : CefRequestHandlerAdapter() {
        override fun onBeforeBrowse(
            browser: CefBrowser,
            frame: CefFrame,
            request: CefRequest,
            userGesture: Boolean,
            isRedirect: Boolean,
        ): Boolean {
            // Returning false lets the navigation proceed and true cancels it; the trailing slash
            // means a host that merely begins with the same text does not count as the origin.
            if (request.url.startsWith("$ORIGIN/")) return false
            // User-initiated https navigations go to the system browser.
            if (userGesture && request.url.startsWith("https://")) {
                runCatching { Desktop.getDesktop().browse(URI(request.url)) }
            }
            return true
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onOpenURLFromTab(
            browser: CefBrowser,
            frame: CefFrame,
            targetUrl: String,
            userGesture: Boolean,
        ): Boolean {
            // Returning true always cancels the popup, so no second browser window is ever
            // created.
            if (userGesture && targetUrl.startsWith("https://")) {
                runCatching { Desktop.getDesktop().browse(URI(targetUrl)) }
            }
            return true
        }
    })

    val browser = client.createBrowser("$ORIGIN/", false, false)

    SwingUtilities.invokeLater {
        val frame = JFrame("TopoKin (beta)").apply {
            setIconImages(BuildInfo.icons)
            contentPane.add(browser.uiComponent, BorderLayout.CENTER)
            setSize(1400, 900)
            setLocationRelativeTo(null)
            // Closing is left to the listener so the frame is disposed before CEF, whose
            // termination then ends the process.
            defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
            addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) {
                    dispose()
                    cef.dispose()
                }
            })
            isVisible = true
        }
        window = frame
    }
}

/** Escapes every character from DEL upwards as a `\uXXXX` sequence. */
fun ascii(text: String): String = buildString(text.length + 16) {
    text.forEach { c ->
        if (c < '\u007f') {
            append(c)
        } else {
            append("\\u").append(c.code.toString(16).padStart(4, '0'))
        }
    }
}

/**
 * Items come back in index order; an empty array gives an empty list.
 */
internal fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)

/**
 * Each element must itself be an array whose first two numbers are latitude and longitude; any
 * further entries are ignored.
 */
internal fun JSONArray.latLons(): List<Pair<Double, Double>> = (0 until length()).map { i ->
    getJSONArray(i).let { it.getDouble(0) to it.getDouble(1) }
}
