package com.cyletor.desktop

import java.awt.SystemTray
import java.awt.TrayIcon
import java.util.concurrent.TimeUnit

/** Native desktop notifications, shown only when the window is unfocused.
 *
 *  Off Windows, `notify-send` is used when it is available; otherwise the
 *  message goes through java.awt.SystemTray.displayMessage using the 32px app icon. */
class Notifier(private val windowFocused: () -> Boolean) {

    /**
     * Built on first use; a null result is cached, so a failed tray setup is never retried.
     */
    private val tray: TrayIcon? by lazy {
        if (!SystemTray.isSupported()) null
        else {
            // Without a 32px icon, no tray entry is created and alerts are dropped.
            val image = BuildInfo.icons.firstOrNull { it.getWidth(null) == 32 } ?: return@lazy null
            try {
                val icon = TrayIcon(image, "TopoKin").apply { isImageAutoSize = true }
                SystemTray.getSystemTray().add(icon)
                icon
            } catch (_: Throwable) {
                null   // no tray available — drop the alert
            }
        }
    }

    private val notifySend: Boolean by lazy {
        // Probe for notify-send everywhere except Windows.
        if (!AppDirs.isWindows) {
            // waitFor is false if the probe hasn't exited within 3 seconds, so a hanging
            // notify-send counts as unavailable.
            try { ProcessBuilder("notify-send", "--version").start().waitFor(3, TimeUnit.SECONDS) }
            catch (_: Throwable) { false }
        } else false
    }

    fun show(title: String, text: String) {
        if (windowFocused()) return   // window already focused → suppress

        if (notifySend) {
            // A missing or failed notifier must never crash the app.
            try {
                ProcessBuilder("notify-send", "--app-name=TopoKin", title, text).start()
            } catch (_: Throwable) { }
            // Returns even when launching failed; the tray is not tried as a fallback.
            return
        }

        tray?.displayMessage(title, text, TrayIcon.MessageType.NONE)
    }
}
