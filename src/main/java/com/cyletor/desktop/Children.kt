package com.cyletor.desktop

/**
 * Ends the JVM's child processes on the way out, so nothing is left
 * running behind it.
 */
object Children {
    /** Process id of a child that is never destroyed on the way out. */
    @Volatile
    var keep: Long? = null

    /** Ends every child process except [keep]; failures are ignored. */
    fun endAll() {
        // This walks grandchildren as well as direct children; with keep null, no pid matches and
        // all are ended.
        ProcessHandle.current().descendants()
            .filter { it.pid() != keep }
            .forEach { runCatching { it.destroy() } }
    }
}
