package com.cyletor.desktop

import com.cyletor.domain.Geo

/**
 * The desktop's **system location service**: Windows' `GeoCoordinateWatcher`
 * (via PowerShell) and Linux's GeoClue2 (via gdbus). Keeps polling after a fix.
 */
object SystemLocation {

    /** Keeps polling until the process dies; each fix → [onFix]. Throws if the helper exits with an error. */
    fun run(label: String, onFix: (lat: Double, lon: Double, accuracyM: Double?, altitudeM: Double?) -> Unit) {
        val cmd = if (AppDirs.isWindows) {
            listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", WINDOWS)
        } else {
            listOf("bash", "-c", LINUX)
        }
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

    private val LINUX = """
        set -e
        G="gdbus call --system --dest org.freedesktop.GeoClue2"
        C=${"$"}(${"$"}G --object-path /org/freedesktop/GeoClue2/Manager --method org.freedesktop.GeoClue2.Manager.GetClient | grep -o "/org/[^']*")
        ${"$"}G --object-path "${"$"}C" --method org.freedesktop.DBus.Properties.Set org.freedesktop.GeoClue2.Client DesktopId "<'topokin-TopoKin'>" >/dev/null
        ${"$"}G --object-path "${"$"}C" --method org.freedesktop.DBus.Properties.Set org.freedesktop.GeoClue2.Client RequestedAccuracyLevel "<uint32 8>" >/dev/null
        ${"$"}G --object-path "${"$"}C" --method org.freedesktop.GeoClue2.Client.Start >/dev/null
        num() { grep -oE '[-0-9.e]+' | head -1; }
        while true; do
          sleep 20
          L=${"$"}(${"$"}G --object-path "${"$"}C" --method org.freedesktop.DBus.Properties.Get org.freedesktop.GeoClue2.Client Location | grep -o "/org/[^']*" || true)
          [ -z "${"$"}L" ] || [ "${"$"}L" = "/" ] && continue
          P() { ${"$"}G --object-path "${"$"}L" --method org.freedesktop.DBus.Properties.Get org.freedesktop.GeoClue2.Location "${"$"}1" | num; }
          echo "${"$"}(P Latitude),${"$"}(P Longitude),${"$"}(P Accuracy),${"$"}(P Altitude)"
        done
    """.trimIndent()
}
