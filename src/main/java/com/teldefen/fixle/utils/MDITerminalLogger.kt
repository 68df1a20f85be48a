/*
 * Keeps a bounded, observable history of terminal entries; log copies the list, appends, trims the
 * oldest entry past 200 and publishes the copy, and the four typed helpers all route through it.
 */
package com.teldefen.fixle.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MDITerminalLogger {

    private val _entries = MutableStateFlow<List<MDITerminalEntry>>(emptyList())
    val entries: StateFlow<List<MDITerminalEntry>> = _entries.asStateFlow()

    private const val MAX = 200

    @Synchronized
    fun log(text: String, type: MDILogType = MDILogType.SYSTEM) {
        val l = _entries.value.toMutableList()
        l.add(MDITerminalEntry(text, type))
        // One removal suffices because each call adds exactly one entry.
        if (l.size > MAX) l.removeAt(0)
        _entries.value = l
    }

    fun system(t: String) = log(t, MDILogType.SYSTEM)
    fun command(t: String) = log(t, MDILogType.COMMAND)
    fun tracking(t: String) = log(t, MDILogType.TRACKING)
    fun error(t: String) = log(t, MDILogType.ERROR)

    @Synchronized
    fun clear() { _entries.value = emptyList() }
}
