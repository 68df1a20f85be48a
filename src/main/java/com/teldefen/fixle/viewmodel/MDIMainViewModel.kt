package com.teldefen.fixle.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.RectF
import android.hardware.usb.UsbDevice
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teldefen.fixle.tracking.MDITrackingCommand
import com.teldefen.fixle.tracking.MDITrackingManager
import com.teldefen.fixle.tracking.MDITrackingResult
import com.teldefen.fixle.tracking.MDITrackingStatus
import com.teldefen.fixle.usb.MDIUsbSerialManager
import com.teldefen.fixle.utils.MDITerminalEntry
import com.teldefen.fixle.utils.MDITerminalLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * MDIMainViewModel
 *
 * Optimisations :
 *
 *  1. tracker.update() hors du dispatcher Main — jamais sur le thread UI.
 *  2. Throttle envoi USB : max 1 commande / 80ms (~12 Hz).
 *  3. AtomicBoolean busy : saute la frame si l'analyse précédente n'est pas finie.
 *  4. selectTarget recycle le bitmap envoyé par le caller dans tous les chemins
 *     de sortie (succès, échec, exception).
 *  5. Zone morte : aucune commande si l'écart est inférieur à DEAD_ZONE.
 */
class MDIMainViewModel(application: Application) : AndroidViewModel(application) {

    val usbManager = MDIUsbSerialManager(application)
    internal val tracker = MDITrackingManager()

    private val _result = MutableStateFlow(MDITrackingResult())
    val trackingResult: StateFlow<MDITrackingResult> = _result.asStateFlow()

    private val _cmd = MutableStateFlow(MDITrackingCommand())
    val lastCommand: StateFlow<MDITrackingCommand> = _cmd.asStateFlow()

    private val _usbOut = MutableStateFlow(false)
    val usbOutputEnabled: StateFlow<Boolean> = _usbOut.asStateFlow()

    val usbDeviceInfo = usbManager.deviceInfo
    val usbConnected: StateFlow<Boolean> = usbManager.isConnected

    val terminalEntries: StateFlow<List<MDITerminalEntry>> = MDITerminalLogger.entries

    internal var lastStatus = MDITrackingStatus.IDLE

    // ── Anti-réentrance ──────────────────────────────────────────────────────
    internal val busy = AtomicBoolean(false)

    // ── Throttle USB ─────────────────────────────────────────────────────────
    private var lastCmdTime = 0L

    companion object {
        private const val TAG = "MDIMainViewModel"
        private const val THROTTLE = 80L  // ms entre deux commandes USB
        private const val DEAD_ZONE = 6    // pas d'envoi si |valeur| < 6
    }

    init {
        MDITerminalLogger.system("╔══════════════════════════════════╗")
        MDITerminalLogger.system("║  FIXLE v1.1                      ║")
        MDITerminalLogger.system("║  © 2025 Acme Robotics            ║")
        MDITerminalLogger.system("║  acme-robotics.example           ║")
        MDITerminalLogger.system("╚══════════════════════════════════╝")
        MDITerminalLogger.system("Dessinez un rectangle sur la cible")

        viewModelScope.launch {
            usbManager.deviceInfo.collect { info ->
                if (info.isConnected)
                    MDITerminalLogger.system("USB: ${info.deviceTypeLabel} — ${info.vendorName}")
            }
        }
        usbManager.scanDevices()
    }

    /**
     * Sélectionne la cible par rectangle.
     * Le bitmap est recyclé dans tous les cas (finally).
     */
    fun selectTarget(bitmap: Bitmap, sel: RectF) {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                if (tracker.selectTarget(bitmap, sel)) {
                    MDITerminalLogger.tracking(
                        "TARGET LOCKED — ${sel.width().toInt()}x${sel.height().toInt()}px"
                    )
                    lastStatus = MDITrackingStatus.TRACKING
                } else {
                    MDITerminalLogger.error("Zone trop petite — réessayez")
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "")
                MDITerminalLogger.error("Erreur: ${e.message}")
            } finally {
                // Recycled on success, failure and exception, so the caller must not touch the
                // bitmap after calling.
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    /**
     * Point d'entrée principal.
     *
     * Immédiat : passe tout sur Dispatchers.Default, retourne tout de suite.
     * Jamais deux frames en parallèle grâce à AtomicBoolean.
     */
    fun processFrame(bitmap: Bitmap, fw: Int, fh: Int) {
        // Saute si déjà occupé
        if (!busy.compareAndSet(false, true)) return

        viewModelScope.launch(Dispatchers.Default) {
            try {
                // Returning here still runs the finally block, so busy is cleared and later frames
                // are not blocked.
                if (bitmap.isRecycled) return@launch

                // Unlike selectTarget, this method never recycles the bitmap, which stays with the
                // caller.
                val result = tracker.update(bitmap, fw, fh)

                // Publie le résultat
                _result.value = result

                // Log transitions de statut
                if (result.status != lastStatus) {
                    when (result.status) {
                        MDITrackingStatus.TRACKING -> MDITerminalLogger.tracking("TRACKING ACTIVE")
                        MDITrackingStatus.LOST -> MDITerminalLogger.tracking("TARGET LOST")
                        else -> {}
                    }
                    lastStatus = result.status
                }

                // Commande uniquement si tracking actif
                if (result.status == MDITrackingStatus.TRACKING) {
                    val command = tracker.computeCommand(result)
                    _cmd.value = command
                    emit(command)
                }

            } catch (e: Exception) {
                Log.e(TAG, e.message.orEmpty())
            } finally {
                // Always reset, even after an exception, or every later frame would be skipped.
                busy.set(false)
            }
        }
    }

    fun resetTracking() {
        tracker.reset()
        _result.value = MDITrackingResult()
        _cmd.value = MDITrackingCommand()
        // Back to IDLE so the next TRACKING is logged again as a transition.
        lastStatus = MDITrackingStatus.IDLE
        MDITerminalLogger.tracking("Tracker réinitialisé")
    }

    fun toggleUsbOutput(on: Boolean) {
        _usbOut.value = on
        MDITerminalLogger.system("USB OUTPUT: ${if (on) "ON" else "OFF"}")
        // Output can be switched on with no device; emit then only logs.
        if (on && !usbManager.isConnected())
            MDITerminalLogger.system("SIMULATION MODE")
    }

    fun connectUsb() {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed connect is reported as simulation mode rather than an error.
            if (!usbManager.connect()) MDITerminalLogger.system("SIMULATION MODE")
        }
    }

    fun connectUsbDevice(d: UsbDevice) {
        viewModelScope.launch(Dispatchers.IO) { usbManager.connect(d) }
    }

    fun disconnectUsb() {
        usbManager.disconnect()
        MDITerminalLogger.system("USB déconnecté")
    }

    /**
     * Envoi des commandes USB avec :
     * - throttle THROTTLE ms entre deux envois
     * - zone morte DEAD_ZONE (évite les micro-corrections inutiles)
     */
    internal fun emit(cmd: MDITrackingCommand) {
        val now = System.currentTimeMillis()
        // The throttle runs before the dead-zone check, so a command that ends up unsent still
        // takes the 80 ms slot. Example: values 3/2 at t=0 send nothing, and a 40/0 command at
        // t=50 is also dropped.
        if (now - lastCmdTime < THROTTLE) return
        lastCmdTime = now

        // Zone morte : pas d'envoi si erreur trop petite
        val sendPan = Math.abs(cmd.panValue) >= DEAD_ZONE
        val sendTilt = Math.abs(cmd.tiltValue) >= DEAD_ZONE
        if (!sendPan && !sendTilt) return

        val panStr = cmd.toPanString()
        val tiltStr = cmd.toTiltString()

        if (sendPan) MDITerminalLogger.command(panStr)
        if (sendTilt) MDITerminalLogger.command(tiltStr)

        // Commands are always logged, but only reach USB when output is on and a device is
        // connected; otherwise this acts as simulation.
        if (_usbOut.value && usbManager.isConnected()) {
            if (sendPan) usbManager.sendCommand(panStr)
            if (sendTilt) usbManager.sendCommand(tiltStr)
        }
    }

    override fun onCleared() {
        super.onCleared()
        usbManager.release()
        tracker.reset()
    }
}
