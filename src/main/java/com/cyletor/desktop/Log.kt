package com.cyletor.desktop

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.appendText

/** Appends timestamped lines to the file and mirrors them to stderr.
 *  When the file grows past 5 MB it is renamed to `<name>.1` before
 *  the next append. Write failures are ignored. */
class Log(private val file: File) : (String) -> Unit {

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Synchronized keeps the size check, rename and append of one line from interleaving with
     * another thread's.
     */
    @Synchronized
    override fun invoke(line: String) {
        val msg = "${LocalDateTime.now().format(stamp)} $line"
        System.err.println(msg)
        runCatching {
            if (file.length() > 5_000_000) {
                // Only one backup is kept: the old one goes first, as Windows renames onto no
                // existing file. If the rename fails, lines keep going to the oversized file.
                val backup = File(file.parentFile, file.name + ".1")
                backup.delete()
                file.renameTo(backup)
            }
            file.appendText(msg + "\n")
        }
    }
}
