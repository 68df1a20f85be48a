/*
 * Drives the whole tracking path through the main screen: RgbaFrames go into the camera manager's
 * analyser, the view model tracks them, and the results reach the overlay, the readouts and the
 * terminal. Setup grants the camera, opens the activity and waits for the camera start line. frame
 * waits until the view model is no longer busy, so each check sees that frame's result. lock shows
 * a target, then drags around it and waits for the lock line.
 */
package com.teldefen.fixle.ui

import android.Manifest
import android.graphics.Bitmap
import androidx.camera.lifecycle.ProcessCameraProvider
import com.teldefen.fixle.tracking.MDITrackingCommand
import com.teldefen.fixle.tracking.MDITrackingStatus
import com.teldefen.fixle.utils.MDITerminalLogger
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private lateinit var a: MDIMainActivity

    @Before fun open() {
        MDITerminalLogger.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        a = Robolectric.buildActivity(MDIMainActivity::class.java).setup().get()
        idleUntil { terminal(a).contains("Caméra démarrée") }
    }

    @After fun stopCamera() { ProcessCameraProvider.shutdown().get() }

    /** Hands a frame to the camera manager and waits until the view model is done with it. */
    private fun frame(tx: Int?, ty: Int = 0, pad: Int = 0) {
        // The analyser must close every frame it is given, or the next one would not be delivered
        // the same way.
        RgbaFrame(FW, FH, pad, scene(tx, ty)).also { a.feed(it); assertTrue(it.closed) }
        idleUntil { !a.viewModel.busy.get() }
    }

    private fun lock(tx: Int, ty: Int) {
        frame(tx, ty)
        // The drag runs from a quarter pixel inside the target's corner to 40.75 px beyond it; the
        // lock is confirmed only once the log reports 40x40 px.
        a.drag(tx + 0.25f, ty + 0.25f, tx + 40.75f, ty + 40.75f)
        idleUntil { terminal(a).contains("  # TARGET LOCKED — 40x40px") }
    }

    private fun text(v: android.widget.TextView) = v.text.toString()

    @Suppress("UNCHECKED_CAST")
    private fun lastPixels(): IntArray {
        // Reads the activity's last converted bitmap from its private field, as the overlay would
        // get it.
        val b = (a.field("lastBitmapRef") as AtomicReference<Bitmap?>).get()!!
        assertEquals(FW to FH, b.width to b.height)
        return IntArray(FW * FH).also { b.getPixels(it, 0, FW, 0, 0, FW, FH) }
    }

    @Test
    fun paddedFrameBecomesBitmapAndReachesTracker() {
        lock(100, 80)
        frame(120, 60)
        val plain = lastPixels()
        // With 64 bytes of padding on every row the pixels must match the unpadded frame, so the
        // conversion has to follow the row stride rather than width times 4.
        frame(120, 60, pad = 64)
        assertArrayEquals(plain, lastPixels())
        assertEquals(FW.toFloat(), a.binding.overlayView.field("bitmapW"))
        // The target's top left is (120, 60) and it is 40 px wide, so its centre is 120 + 20 = 140
        // and 60 + 20 = 80.
        idleUntil { text(a.binding.tvTargetX) == "TARGET X  : 140.0" }
        assertEquals("TARGET Y  : 80.0", text(a.binding.tvTargetY))
    }

    @Test
    fun dragLocksTargetOrLogsWhyNot() {
        // Before any frame has arrived a drag cannot lock, and only the log explains why.
        a.drag(10f, 10f, 100f, 100f)
        idleUntil { terminal(a).contains("  ! Pas de frame — réessayez") }
        lock(100, 80)
        assertTrue(a.viewModel.tracker.isTracking)
        // Off the right edge of the view: mapped to the bitmap it is 4 px wide.
        a.drag(FW - 4f, 10f, FW + 60f, 100f)
        idleUntil { terminal(a).contains("  ! Zone trop petite — réessayez") }
        // Past every edge of the view: clamped to the whole bitmap.
        a.drag(-30f, -30f, FW + 30f, FH + 30f)
        idleUntil { terminal(a).contains("  # TARGET LOCKED — 320x240px") }
    }

    @Test
    fun trackingFollowsTargetThenLosesIt() {
        lock(100, 80)
        // The target moves to (148, 96), so its centre is (168, 116); against the frame centre
        // (160, 120) that is an error of +8 and -4.
        frame(148, 96)
        idleUntil { text(a.binding.tvTrackingStatus) == "▶ TRACKING ACTIVE" }
        assertEquals("TARGET X  : 168.0", text(a.binding.tvTargetX))
        assertEquals("TARGET Y  : 116.0", text(a.binding.tvTargetY))
        assertEquals("ERROR  X  : +8.0", text(a.binding.tvErrorX))
        assertEquals("ERROR  Y  : -4.0", text(a.binding.tvErrorY))
        assertEquals("CONFIDENCE: 100%", text(a.binding.tvConfidence))
        // A frame with no target loses the lock, both on screen and in the log.
        frame(null)
        idleUntil { text(a.binding.tvTrackingStatus) == "✕ TARGET LOST" }
        idleUntil { terminal(a).contains("  # TARGET LOST") }
    }

    @Test
    fun offsetGivesThrottledCommandsOutsideDeadZone() {
        // At (200, 100) the centre is (220, 120), so the x error is +60 and the y error 0: only
        // PAN:+9 is sent, and no TILT line.
        lock(200, 100)
        frame(200, 100)
        idleUntil { terminal(a).contains("  > PAN:+9") }
        assertFalse(terminal(a).contains("TILT"))

        val vm = a.viewModel
        val before = MDITerminalLogger.entries.value.size
        // The sleeps let the throttle window pass. PAN:+40 is logged, the +50 sent right after it
        // is dropped, and the small (3, -5) command is expected to give nothing as well.
        Thread.sleep(100)
        vm.emit(MDITrackingCommand(40, 0))
        vm.emit(MDITrackingCommand(50, 0))
        Thread.sleep(100)
        vm.emit(MDITrackingCommand(3, -5))
        val logged = MDITerminalLogger.entries.value.drop(before).map { it.text }
        assertEquals(listOf("PAN:+40"), logged)
    }

    @Test
    fun resetClearsTrackerAndOverlay() {
        lock(100, 80)
        frame(104, 80)
        // Reset clears the overlay result and the tracker at once; the log line and the readouts
        // follow through the looper.
        a.binding.btnReset.performClick()
        assertNull(a.binding.overlayView.field("result"))
        assertFalse(a.viewModel.tracker.isTracking)
        idleUntil { terminal(a).contains("  # Tracker réinitialisé") }
        idleUntil { text(a.binding.tvTrackingStatus) == "○ WAITING FOR TARGET" }
        assertEquals("ERROR  X  : —", text(a.binding.tvErrorX))
        // With no target set, a new frame leaves the status IDLE.
        frame(104, 80)
        assertEquals(MDITrackingStatus.IDLE, a.viewModel.trackingResult.value.status)
    }

    @Test
    fun terminalShowsLastThirtyLinesWithPrefixes() {
        MDITerminalLogger.clear()
        // The log keeps 200 of the 250 entries, and the terminal shows the last 30, indexes 220 to
        // 249; each kind has its own prefix: four spaces, "  > ", "  # " or "  ! ".
        repeat(250) { i ->
            when (i % 4) {
                0 -> MDITerminalLogger.system("s$i"); 1 -> MDITerminalLogger.command("c$i")
                2 -> MDITerminalLogger.tracking("t$i"); else -> MDITerminalLogger.error("e$i")
            }
        }
        assertEquals(200, MDITerminalLogger.entries.value.size)
        idleUntil { terminal(a).endsWith("  > c249\n") }
        // dropLast removes the empty string after the final newline.
        val lines = terminal(a).lines().dropLast(1)
        assertEquals(30, lines.size)
        assertEquals(listOf("    s220", "  > c221", "  # t222", "  ! e223"), lines.take(4))
    }
}
