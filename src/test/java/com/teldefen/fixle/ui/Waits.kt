package com.teldefen.fixle.ui

import android.os.Looper
import com.teldefen.fixle.utils.MDITerminalLogger
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The app works on coroutine threads and posts back to the main looper: run that until [done]. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("not met in 5 s; log ends: " + MDITerminalLogger.entries.value.takeLast(8))
        Thread.sleep(5)
    }
}

fun terminal(a: MDIMainActivity) = a.binding.tvTerminal.text.toString()
