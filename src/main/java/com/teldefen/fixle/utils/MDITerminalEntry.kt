/*
 * One terminal log line with its category, SYSTEM unless given.
 */
package com.teldefen.fixle.utils

data class MDITerminalEntry(
    val text: String,
    val type: MDILogType = MDILogType.SYSTEM
)
