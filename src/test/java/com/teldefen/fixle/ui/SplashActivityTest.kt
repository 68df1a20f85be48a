/*
 * Checks the splash screen's two buttons: INIT starts MDIMainActivity and finishes the splash, and
 * Quit only finishes it.
 */
package com.teldefen.fixle.ui

import android.content.Intent
import com.teldefen.fixle.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun initOpensMainScreenAndQuitCloses() {
        val splash = Robolectric.buildActivity(MDISplashActivity::class.java).setup().get()
        assertEquals("INIT", splash.findViewById<TextView>(R.id.btnInit)!!.text.toString())
        splash.findViewById<TextView>(R.id.btnInit)!!.performClick()
        // Robolectric records the intent passed to startActivity, so the test can check which
        // class it names without running that activity.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MDIMainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        // A second splash is needed because the first one is already finishing.
        val other = Robolectric.buildActivity(MDISplashActivity::class.java).setup().get()
        other.findViewById<TextView>(R.id.btnQuit)!!.performClick()
        assertTrue(other.isFinishing)
    }
}
