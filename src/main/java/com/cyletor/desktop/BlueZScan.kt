package com.cyletor.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.freedesktop.dbus.types.Variant

/**
 * Scan for radios by Meshtastic service UUID, return connectable candidates.
 */
internal suspend fun BlueZ.scanDevices(seconds: Int): List<Bluetooth.Found> = withContext(Dispatchers.IO) {
    val adapterPath = adapterPath()
    val adapter = bus().getRemoteObject("org.bluez", adapterPath, BlueZ.Adapter1::class.java)

    // Filter to the service UUID so BlueZ returns only matching devices.
    runCatching {
        adapter.SetDiscoveryFilter(
            mapOf(
                "UUIDs" to Variant(arrayOf(Bluetooth.SERVICE), "as"),
                "Transport" to Variant("le"),
            )
        )
    }
    // A failed filter or start doesn't abort the scan, and devices BlueZ already knows are still
    // returned. Stop is only sent when start succeeded.
    val started = runCatching { adapter.StartDiscovery() }.isSuccess
    try {
        delay(seconds * 1000L)
    } finally {
        // Also when the wait is cancelled, so the adapter doesn't go on scanning.
        if (started) runCatching { adapter.StopDiscovery() }
    }

    // In the result, strongest signal comes first and devices with no RSSI sort last.
    objects().mapNotNull { (p, ifaces) ->
        val d = ifaces["org.bluez.Device1"] ?: return@mapNotNull null
        // Keep only devices under this adapter's object path, so devices known to other adapters
        // are skipped.
        if (!p.path.startsWith("$adapterPath/")) return@mapNotNull null
        @Suppress("UNCHECKED_CAST")
        val uuids = (d["UUIDs"]?.value as? Array<String>)?.map { it.lowercase() }
            ?: (d["UUIDs"]?.value as? List<String>)?.map { it.lowercase() }
            ?: emptyList()
        if (Bluetooth.SERVICE !in uuids) return@mapNotNull null
        val rssi = (d["RSSI"]?.value as? Number)?.toInt()
        // Devices without a signal reading are only kept while connected
        if (rssi == null && d["Connected"]?.value != true) return@mapNotNull null
        val addr = d["Address"]?.value as? String ?: return@mapNotNull null
        val name = (d["Alias"] ?: d["Name"])?.value as? String ?: "Meshtastic radio"
        Bluetooth.Found(addr, name, rssi)
    }.sortedByDescending { it.rssi }
}
