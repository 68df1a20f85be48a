/*
 * Opens MDIMainActivity under Robolectric and checks its first screen, both camera permission
 * paths and the quit dialog, reading results from the terminal view and the bound text views.
 * MDITerminalLogger is one shared log, so it is cleared before each test; otherwise lines from an
 * earlier test could satisfy a check. The CameraX provider is shut down after each test so the
 * next activity starts its camera afresh.
 */
package com.teldefen.fixle.ui

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.camera.lifecycle.ProcessCameraProvider
import com.teldefen.fixle.R
import com.teldefen.fixle.utils.MDITerminalLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before fun clearLog() = MDITerminalLogger.clear()

    /**
     * get() blocks until the shutdown has finished, before the next test opens a camera.
     */
    @After fun stopCamera() { ProcessCameraProvider.shutdown().get() }

    private fun open() = Robolectric.buildActivity(MDIMainActivity::class.java).setup().get()

    @Test
    fun mainScreenOpensWaitingInSimulation() {
        val a = open()
        // Log lines reach the terminal through posts to the main looper, so the test runs it until
        // the greeting appears before it reads the banner.
        idleUntil { terminal(a).contains("Dessinez un rectangle sur la cible") }
        assertTrue(terminal(a).contains("║  FIXLE v1.1                      ║"))
        assertEquals("○ WAITING FOR TARGET", a.binding.tvTrackingStatus.text.toString())
        assertEquals("TARGET X  : —", a.binding.tvTargetX.text.toString())
        assertEquals("CONFIDENCE: —", a.binding.tvConfidence.text.toString())
        assertEquals("○ SIMULATION MODE", a.binding.tvUsbStatus.text.toString())
    }

    @Test
    fun grantedCameraStartsWithoutACamera() {
        // Robolectric has no real camera, yet with the permission granted the log must still show
        // the start line at 320x240, and the activity must not finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val a = open()
        idleUntil { terminal(a).contains("    Caméra démarrée (320x240)") }
        assertFalse(a.isFinishing)
    }

    @Test
    fun refusedCameraToastsAndLogs() {
        val a = open()
        // No permission was granted here, so the activity asked for one; the denial is answered
        // with that same request code and permission list.
        val request = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { terminal(a).contains("  ! Permission caméra refusée") }
        assertEquals(a.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast())
        assertFalse(terminal(a).contains("Caméra démarrée"))
    }

    @Test
    fun quitAsksThenClosesOrStays() {
        val a = open()
        a.binding.btnQuitMain.performClick()
        val cancel = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("QUITTER FIXLE", shadowOf(cancel).title.toString())
        // Cancel keeps the activity open, while the positive button in the second round logs the
        // session end and finishes it.
        cancel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(a.isFinishing)

        a.binding.btnQuitMain.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { terminal(a).contains("Session terminée — MDI") }
        assertTrue(a.isFinishing)
    }
}
