package com.cyletor.desktop

import java.io.File

/**
 * The one place the desktop app decides where it keeps things.
 * Override the data root with `-Dtopokin.dataDir=…`.
 */
object AppDirs {

    /**
     * Decided once, when the object is first loaded; a missing os.name counts as not Windows.
     */
    val isWindows: Boolean =
        System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    /** The data root, created on first use. */
    val data: File by lazy {
        val home = System.getProperty("user.home")
        // The system property wins over both platform defaults.
        val root = System.getProperty("topokin.dataDir")?.let { File(it) } ?: if (isWindows) {
            // A blank variable is treated as unset.
            val local = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                ?: "$home\\AppData\\Local"
            File(local, "TopoKin")
        } else {
            val state = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                ?: "$home/.local/share"
            File(state, "topokin")
        }
        // Runs once, because the value is lazy.
        root.mkdirs()
        root
    }

    /** Logs, under the data root; created on every access. */
    val logs: File
        get() = File(data, "logs").apply { mkdirs() }
}
