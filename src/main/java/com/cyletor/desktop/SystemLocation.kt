package com.cyletor.desktop

import com.cyletor.domain.Geo
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32

/**
 * The desktop's **system location service**: Windows' `GeoCoordinateWatcher`
 * (via PowerShell) and Linux's GeoClue2 (over D-Bus). Keeps polling after a fix.
 */
object SystemLocation {

    /** Keeps polling until the helper dies or [onFix] throws; each fix → [onFix]. Throws if the helper
     *  exits with an error or the service can't be reached. */
    fun run(label: String, onFix: (lat: Double, lon: Double, accuracyM: Double?, altitudeM: Double?) -> Unit) {
        if (!AppDirs.isWindows) return geoClue(label, onFix)
        val cmd = listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", WINDOWS)
        // Stderr is merged so helper messages go through the same line filter and are dropped as
        // non-numeric.
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // This blocks until the helper closes its output; both scripts loop forever, so that
        // happens only when the helper exits.
        p.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { l ->
                val f = l.trim().split(',')
                if (f.size < 2) return@forEach
                val lat = f[0].toDoubleOrNull() ?: return@forEach
                val lon = f[1].toDoubleOrNull() ?: return@forEach
                if (!Geo.isValidCoordinate(lat, lon)) return@forEach
                onFix(
                    lat, lon,
                    f.getOrNull(2)?.toDoubleOrNull()?.takeIf { it > 0 && !it.isNaN() },
                    f.getOrNull(3)?.toDoubleOrNull()?.takeIf { !it.isNaN() },
                )
            }
        }
        // A non-zero exit becomes an error naming the label. Examples are the Windows script's
        // exit 2 on denied permission, or any failing step under set -e on Linux.
        if (p.waitFor() != 0) error("$label isn't available here.")
    }

    private val WINDOWS = """
        ${"$"}ErrorActionPreference = 'Stop'
        Add-Type -AssemblyName System.Device
        ${"$"}w = New-Object System.Device.Location.GeoCoordinateWatcher([System.Device.Location.GeoPositionAccuracy]::High)
        ${"$"}w.Start()
        ${"$"}c = [System.Globalization.CultureInfo]::InvariantCulture
        while (${"$"}true) {
          Start-Sleep -Seconds 20
          if (${"$"}w.Permission -eq 'Denied') { exit 2 }
          ${"$"}l = ${"$"}w.Position.Location
          if (-not ${"$"}l.IsUnknown) {
            '{0},{1},{2},{3}' -f ${"$"}l.Latitude.ToString(${"$"}c), ${"$"}l.Longitude.ToString(${"$"}c), ${"$"}l.HorizontalAccuracy.ToString(${"$"}c), ${"$"}l.Altitude.ToString(${"$"}c)
          }
        }
    """.trimIndent()

    @DBusInterfaceName("org.freedesktop.GeoClue2.Manager")
    interface Manager : DBusInterface { fun GetClient(): DBusPath }

    @DBusInterfaceName("org.freedesktop.GeoClue2.Client")
    interface Client : DBusInterface { fun Start() }

    /**
     * GeoClue2 keeps a client only for the D-Bus connection that asked for it, so everything goes
     * over this one connection. Asks every 20 s, for as long as [onFix] doesn't throw.
     */
    private fun geoClue(label: String, onFix: (Double, Double, Double?, Double?) -> Unit) {
        val service = "org.freedesktop.GeoClue2"
        val bus = runCatching { DBusConnectionBuilder.forSystemBus().build() }
            .getOrElse { error("$label isn't available here.") }
        bus.use {
            val client = try {
                val manager = bus.getRemoteObject(service, "/org/freedesktop/GeoClue2/Manager", Manager::class.java)
                val path = manager.GetClient().path
                bus.getRemoteObject(service, path, Properties::class.java).also { properties ->
                    properties.Set("$service.Client", "DesktopId", "topokin-TopoKin")
                    // 8 is GeoClue's "exact" accuracy level.
                    properties.Set("$service.Client", "RequestedAccuracyLevel", UInt32(8))
                    bus.getRemoteObject(service, path, Client::class.java).Start()
                }
            } catch (e: Exception) {
                error("$label isn't available here.")
            }
            while (true) {
                Thread.sleep(20_000)
                // The client's Location is "/" until it has a first fix.
                val locationPath = client.Get<DBusPath>("$service.Client", "Location").path
                    .takeIf { it != "/" } ?: continue
                val location = bus.getRemoteObject(service, locationPath, Properties::class.java)
                fun number(name: String): Double = location.Get("$service.Location", name)
                val lat = number("Latitude")
                val lon = number("Longitude")
                if (!Geo.isValidCoordinate(lat, lon)) continue
                val accuracy = number("Accuracy").takeIf { it > 0 }
                // GeoClue gives the lowest double for an altitude it doesn't know.
                val altitude = number("Altitude").takeIf { it > -1e300 }
                onFix(lat, lon, accuracy, altitude)
            }
        }
    }
}
