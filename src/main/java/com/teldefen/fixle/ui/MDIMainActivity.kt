/*
 * Runs the main screen: it keeps the display on in immersive mode, starts the camera once
 * permission is held, and hands each camera frame to the view model while keeping the newest frame
 * for target selection. A rectangle drawn on the overlay is scaled from view to bitmap coordinates
 * and sent with a private copy of that frame to the view model. Tracking results, USB device info,
 * USB connection state and terminal entries flow back as view model flows, collected only while
 * started and drawn on the UI thread. lastBitmapRef is shared by the frame callback and the
 * selection handler, and each stored bitmap is recycled only while holding its own monitor.
 */
package com.teldefen.fixle.ui

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.teldefen.fixle.R
import com.teldefen.fixle.databinding.ActivityMainBinding
import com.teldefen.fixle.tracking.MDITrackingResult
import com.teldefen.fixle.tracking.MDITrackingStatus
import com.teldefen.fixle.usb.MDIUsbDeviceInfo
import com.teldefen.fixle.utils.MDILogType
import com.teldefen.fixle.utils.MDITerminalEntry
import com.teldefen.fixle.utils.MDITerminalLogger
import com.teldefen.fixle.viewmodel.MDIMainViewModel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * Activité principale MDI FIXLE.
 *
 * Interface écran noir + vert militaire.
 */
class MDIMainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MDIMainActivity"
    }

    /**
     * Assigned in onCreate before any setup method runs, since every UI update below reads it.
     */
    lateinit var binding: ActivityMainBinding

    val viewModel: MDIMainViewModel by viewModels()

    /**
     * Stays null until startCamera runs, so if permission is refused onDestroy has no camera to
     * release.
     */
    private var cameraManager: MDICameraManager? = null

    // Dernière frame bitmap — protégée par AtomicReference
    private val lastBitmapRef = AtomicReference<Bitmap?>(null)

    // Dimensions du bitmap transmises à l'overlay une seule fois
    private var bitmapSizeSet = false

    // ── USB receiver ─────────────────────────────────────
    private val usbReceiver = object : BroadcastReceiver() {
        // An attach hands the device to the view model, and a missing extra is ignored; a detach
        // disconnects whichever device is connected.
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    device?.let { viewModel.connectUsbDevice(it) }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    viewModel.disconnectUsb()
                }
            }
        }
    }

    // ── Permission caméra ─────────────────────────────────
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startCamera()
        else {
            Toast.makeText(this, getString(R.string.permission_camera), Toast.LENGTH_LONG).show()
            MDITerminalLogger.error("Permission caméra refusée")
        }
    }

    // ─────────────────────────────────────────────────────
    // onCreate
    // ─────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display lit for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // With sticky immersive mode, a swipe shows the hidden bars only briefly and they hide
        // again.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs after setContentView because every setup step uses binding; checkCamera starts the
        // camera at once or later from the permission callback.
        setupUI()
        setupObservers()
        setupUsb()
        checkCamera()

        // Called every time, even when setupUsb has already passed a device from the launching
        // intent.
        viewModel.connectUsb()
    }

    override fun onResume() {
        super.onResume()
        // Registered on each resume and removed on each pause, so attach or detach broadcasts sent
        // while paused are not seen here.
        registerReceiver(usbReceiver, IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        })
    }

    override fun onPause() {
        super.onPause()
        // Any exception, such as a receiver that was never registered, is swallowed.
        try { unregisterReceiver(usbReceiver) } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraManager?.release()
        // Clearing the reference before recycling means no later selection can read this frame,
        // and the lock makes a copy in progress finish first.
        lastBitmapRef.getAndSet(null)?.let { synchronized(it) { it.recycle() } }
    }

    // ─────────────────────────────────────────────────────
    // UI Setup
    // ─────────────────────────────────────────────────────

    private fun setupUI() {
        binding.btnQuitMain.setOnClickListener { quitDialog() }

        // Clears both the view model's tracking state and the overlay's drawing.
        binding.btnReset.setOnClickListener {
            viewModel.resetTracking()
            binding.overlayView.clearOverlay()
        }

        binding.switchUsbOutput.setOnCheckedChangeListener { _, on ->
            viewModel.toggleUsbOutput(on)
            binding.switchUsbOutput.text = if (on) "USB OUTPUT  [ ON ]" else "USB OUTPUT  [ OFF ]"
        }

        // Fires when the user finishes drawing a selection on the overlay.
        binding.overlayView.onSelectionComplete = onSelectionComplete@{ rect ->
            // A frame is recycled only under its own lock, so the copy below cannot lose it midway.
            val bmp = lastBitmapRef.get()
            if (bmp == null || bmp.isRecycled) {
                MDITerminalLogger.error("Pas de frame — réessayez")
                return@onSelectionComplete
            }
            // The view model gets a copy independent of the camera's recycling; any failure while
            // copying gives null and the error log below.
            val safeBmp = try { synchronized(bmp) { bmp.copy(Bitmap.Config.ARGB_8888, false) } } catch (_: Exception) { null }
            if (safeBmp == null || safeBmp.isRecycled) {
                MDITerminalLogger.error("Erreur frame")
                return@onSelectionComplete
            }
            // The rectangle is scaled against the copy, which has the frame's size.
            viewModel.selectTarget(safeBmp, mapToBitmap(rect, safeBmp))
        }
    }

    private fun setupObservers() {
        lifecycleScope.launch {
            // The collectors are cancelled on stop and relaunched on start, so views are not
            // updated while the screen is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.trackingResult.collect { runOnUiThread { updateTracking(it) } } }
                launch { viewModel.usbDeviceInfo.collect  { runOnUiThread { updateUsb(it) } } }
                launch { viewModel.terminalEntries.collect { runOnUiThread { updateTerminal(it) } } }
                launch { viewModel.usbConnected.collect    { connected ->
                    runOnUiThread {
                        // Bright green when connected, dim green when not.
                        binding.tvUsbStatus.setTextColor(
                            Color.parseColor(if (connected) "#00FF41" else "#004410")
                        )
                    }
                }}
            }
        }
    }

    // ─────────────────────────────────────────────────────
    // UI update functions
    // ─────────────────────────────────────────────────────

    fun updateTracking(r: MDITrackingResult) {
        // The overlay gets every result, whatever its status; only the text fields depend on the
        // status.
        binding.overlayView.updateTracking(r)
        when (r.status) {
            MDITrackingStatus.TRACKING -> {
                binding.tvTrackingStatus.text = "▶ TRACKING ACTIVE"
                binding.tvTrackingStatus.setTextColor(Color.parseColor("#00FF41"))
                binding.tvTargetX.text   = "TARGET X  : %.1f".format(r.targetX)
                binding.tvTargetY.text   = "TARGET Y  : %.1f".format(r.targetY)
                // The plus flag forces a sign: an error of 2.04 shows as "+2.0".
                binding.tvErrorX.text    = "ERROR  X  : %+.1f".format(r.errorX)
                binding.tvErrorY.text    = "ERROR  Y  : %+.1f".format(r.errorY)
                // Confidence is scaled by 100 and rounded: 0.873 shows as "87%".
                binding.tvConfidence.text = "CONFIDENCE: %.0f%%".format(r.confidence * 100)
            }
            // The previous target and error values stay on screen; only the status and confidence
            // change.
            MDITrackingStatus.LOST -> {
                binding.tvTrackingStatus.text = "✕ TARGET LOST"
                binding.tvTrackingStatus.setTextColor(Color.parseColor("#FF0040"))
                binding.tvConfidence.text = "CONFIDENCE: %.0f%%".format(r.confidence * 100)
            }
            MDITrackingStatus.IDLE -> {
                binding.tvTrackingStatus.text = "○ WAITING FOR TARGET"
                binding.tvTrackingStatus.setTextColor(Color.parseColor("#00AA2A"))
                binding.tvTargetX.text   = "TARGET X  : —"
                binding.tvTargetY.text   = "TARGET Y  : —"
                binding.tvErrorX.text    = "ERROR  X  : —"
                binding.tvErrorY.text    = "ERROR  Y  : —"
                binding.tvConfidence.text = "CONFIDENCE: —"
            }
            else -> {}
        }
    }

    fun updateUsb(info: MDIUsbDeviceInfo) {
        if (info.isConnected) {
            binding.tvUsbStatus.text = "● USB DEVICE DETECTED"
            binding.tvUsbDevice.text = "DEVICE : ${info.deviceName}"
            binding.tvUsbVid.text    = "VID    : ${info.vendorIdHex}"
            binding.tvUsbPid.text    = "PID    : ${info.productIdHex}"
            binding.tvUsbType.text   = "TYPE   : ${info.deviceTypeLabel}"
        } else {
            // With no device connected, the panel is labelled as simulation mode.
            binding.tvUsbStatus.text = "○ SIMULATION MODE"
            binding.tvUsbDevice.text = "DEVICE : —"
            binding.tvUsbVid.text    = "VID    : —"
            binding.tvUsbPid.text    = "PID    : —"
            binding.tvUsbType.text   = "TYPE   : —"
        }
    }

    fun updateTerminal(entries: List<MDITerminalEntry>) {
        val sb = StringBuilder()
        // Only the newest 30 entries are shown: with 45 entries, entries 16 to 45 appear.
        val visible = if (entries.size > 30) entries.takeLast(30) else entries
        visible.forEach { entry ->
            val prefix = when (entry.type) {
                MDILogType.COMMAND  -> "  > "
                MDILogType.ERROR    -> "  ! "
                MDILogType.TRACKING -> "  # "
                else                -> "    "
            }
            sb.append("$prefix${entry.text}\n")
        }
        binding.tvTerminal.text = sb.toString()
        // Posted so the scroll runs after the new text has been laid out.
        binding.scrollTerminal.post { binding.scrollTerminal.fullScroll(View.FOCUS_DOWN) }
    }

    // ─────────────────────────────────────────────────────
    // Caméra
    // ─────────────────────────────────────────────────────

    private fun checkCamera() {
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED -> startCamera()
            else -> permLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        cameraManager = MDICameraManager(this, this).apply {
            // For each frame, the new bitmap replaces the stored one, the old one is recycled
            // under its own lock, and the frame goes to the view model.
            onFrameReady = { bitmap, w, h ->
                // Fixer la taille du bitmap dans l'overlay une seule fois
                if (!bitmapSizeSet) {
                    bitmapSizeSet = true
                    runOnUiThread {
                        binding.overlayView.setBitmapSize(w, h)
                    }
                }
                // Stocker de façon thread-safe
                lastBitmapRef.getAndSet(bitmap)?.let { synchronized(it) { it.recycle() } }
                viewModel.processFrame(bitmap, w, h)
            }
            // Preview is shown in the layout's camera view.
            startCamera(binding.cameraPreview)
        }
        MDITerminalLogger.system("Caméra démarrée (320x240)")
    }

    // ─────────────────────────────────────────────────────
    // USB init
    // ─────────────────────────────────────────────────────

    private fun setupUsb() {
        // A device is present only when the launching intent carries a USB device extra.
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        if (device != null) viewModel.connectUsbDevice(device)
    }

    // ─────────────────────────────────────────────────────
    // Utilitaires
    // ─────────────────────────────────────────────────────

    /**
     * Mappe un RectF du système de coordonnées View
     * vers le système de coordonnées Bitmap.
     */
    private fun mapToBitmap(vr: RectF, b: Bitmap): RectF {
        // A width or height floored at 1 avoids dividing by zero before the overlay is laid out.
        val vw = binding.overlayView.width.toFloat().coerceAtLeast(1f)
        val vh = binding.overlayView.height.toFloat().coerceAtLeast(1f)
        // With a 640x480 overlay and a 320x240 bitmap, both scales are 0.5, so (100,50,300,250)
        // maps to (50,25,150,125).
        val sx = b.width.toFloat()  / vw
        val sy = b.height.toFloat() / vh
        // Left and top are kept inside the bitmap; right and bottom are at least one pixel past
        // them and at most the bitmap size, so the result is never empty. For example, a right
        // edge of 700 scales to 350 and is clamped to 320.
        val left = (vr.left * sx).coerceIn(0f, b.width  - 1f)
        val top  = (vr.top  * sy).coerceIn(0f, b.height - 1f)
        return RectF(
            left,
            top,
            (vr.right  * sx).coerceIn(left + 1f, b.width.toFloat()),
            (vr.bottom * sy).coerceIn(1f + top, b.height.toFloat())
        )
    }

    private fun quitDialog() {
        // Créer le builder sans .show() — on stylise l'AlertDialog brut
        val dialog = AlertDialog.Builder(this)
            .setTitle("QUITTER FIXLE")
            .setMessage("Fermer l'application MDI FIXLE ?")
            .setPositiveButton("QUITTER") { _, _ ->
                MDITerminalLogger.system("Session terminée — MDI")
                // Closes this activity and every activity below it in the same task.
                finishAffinity()
            }
            .setNegativeButton("ANNULER", null)
            .create()

        // Buttons and window are styled in the show listener because getButton returns null until
        // the dialog is shown.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                Color.parseColor("#FF0040")
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                Color.parseColor("#00FF41")
            )
            dialog.window?.setBackgroundDrawableResource(android.R.color.black)
        }

        dialog.show()
    }
}
