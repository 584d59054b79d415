package com.cyletor.transport.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What the radio transport says about itself, newest last, for the radio pane. */
class RadioLog {
    data class Entry(val text: String)

    private val _entries = MutableStateFlow<List<Entry>>(emptyList())
    val entries = _entries.asStateFlow()

    /** Only the last [KEEP] lines are held, so a link that flaps for days doesn't grow it. */
    fun add(text: String) = _entries.update { (it + Entry(text)).takeLast(KEEP) }

    private companion object {
        const val KEEP = 200
    }
}
