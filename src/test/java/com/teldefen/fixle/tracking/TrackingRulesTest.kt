/*
 * Checks MDITrackingManager's rules directly on bitmaps built from scene(): how a selection is
 * clamped to the frame and refused when too thin, how a tracking result becomes a capped pan and
 * tilt command, and when update reports LOST. Each test makes its own manager, so no selection
 * carries over between tests.
 */
package com.teldefen.fixle.tracking

import android.graphics.Bitmap
import android.graphics.RectF
import com.teldefen.fixle.ui.FH
import com.teldefen.fixle.ui.FW
import com.teldefen.fixle.ui.scene
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingRulesTest {

    /**
     * px is called once per pixel, and the flat index maps to column it % w and row it / w; in a
     * 320-wide bitmap, index 641 is (1, 2).
     */
    private fun bitmap(w: Int, h: Int, px: (Int, Int) -> Int) =
        Bitmap.createBitmap(IntArray(w * h) { px(it % w, it / w) }, w, h, Bitmap.Config.ARGB_8888)

    @Test
    fun selectionIsClampedAndNeedsEightPixels() {
        val t = MDITrackingManager()
        val frame = bitmap(FW, FH, scene(290, 200))
        // The 110x100 selection from (290, 200) runs past the right and bottom edges, so it is cut
        // to 320 and 240, leaving 30x40, which the next update reports.
        assertTrue(t.selectTarget(frame, RectF(290f, 200f, 400f, 300f)))
        val r = runBlocking { t.update(frame, FW, FH) }
        assertEquals(RectF(290f, 200f, 320f, 240f), r.rect)
        // Starting at x = 313 leaves 7 px before the edge, under the eight-pixel minimum; the next
        // selection fails the same way with a height of 7.9.
        assertFalse(t.selectTarget(frame, RectF(313f, 10f, 400f, 100f)))
        assertFalse(t.selectTarget(frame, RectF(10f, 10f, 100f, 17.9f)))
    }

    @Test
    fun commandHasGainAndCap() {
        val t = MDITrackingManager()
        // The expected command sends an x error of 200 to +30 and a y error of -500 to -60, and
        // the strings carry an explicit sign.
        val cmd = t.computeCommand(MDITrackingResult(MDITrackingStatus.TRACKING, errorX = 200f, errorY = -500f))
        assertEquals(MDITrackingCommand(30, -60), cmd)
        assertEquals("PAN:+30" to "TILT:-60", cmd.toPanString() to cmd.toTiltString())
        // A LOST result gives the default command, whatever error it carries.
        assertEquals(MDITrackingCommand(), t.computeCommand(MDITrackingResult(MDITrackingStatus.LOST, errorX = 200f)))
    }

    @Test
    fun flatTemplateOrSmallWindowIsLost() {
        val flat = MDITrackingManager()
        val grey = bitmap(FW, FH, scene(null))
        assertTrue(flat.selectTarget(grey, RectF(100f, 80f, 140f, 120f)))
        // A uniform grey template is accepted at selection but cannot be matched, so the first
        // update is LOST.
        assertEquals(MDITrackingStatus.LOST, runBlocking { flat.update(grey, FW, FH) }.status)

        val t = MDITrackingManager()
        assertTrue(t.selectTarget(bitmap(FW, FH, scene(100, 80)), RectF(100f, 80f, 140f, 120f)))
        // A 40x30 frame is smaller than the 40x40 template, so it is LOST and the rectangle stays
        // where it was selected.
        val small = runBlocking { t.update(bitmap(40, 30, scene(null)), 40, 30) }
        assertEquals(MDITrackingStatus.LOST, small.status)
        assertEquals(RectF(100f, 80f, 140f, 120f), small.rect)
    }
}
