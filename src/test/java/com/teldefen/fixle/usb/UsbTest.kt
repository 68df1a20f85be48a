/*
 * Checks USB board handling in MDIMainActivity and MDIUsbSerialManager, using fake devices added
 * to Robolectric's UsbManager shadow. It covers detection at start, through the launch intent and
 * through the attach broadcast, the permission gate, the setup control transfers sent to each
 * board type, the return to simulation mode on detach, the output switch gating commands, and
 * identification by vendor, product and interface class. RecordingConnection replaces the
 * connection shadow so the tests can see control requests and closes; these records live in a
 * companion object shared by all tests, so @Before clears them.
 */
package com.teldefen.fixle.usb

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.teldefen.fixle.tracking.MDITrackingCommand
import com.teldefen.fixle.ui.MDIMainActivity
import com.teldefen.fixle.ui.field
import com.teldefen.fixle.ui.idleUntil
import com.teldefen.fixle.ui.terminal
import com.teldefen.fixle.utils.MDITerminalLogger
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Robolectric's board, which also keeps each control request as (request, value, index, data…) and counts closes. */
@Implements(UsbDeviceConnection::class)
class RecordingConnection : ShadowUsbDeviceConnection() {
    /**
     * Kept in the companion so tests read them without reaching the shadow instance; closed is
     * volatile so a count written on another thread is seen by the polling test.
     */
    companion object { val requests = mutableListOf<List<Int>>(); @Volatile var closed = 0 }

    @Implementation
    fun close() { closed++ }

    @Implementation
    override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // Each record is request, value and index, then the payload bytes as 0 to 255; with a
        // length of 0 the range is empty, so a null buffer is never dereferenced.
        requests += listOf(request, value, index) + (0 until length).map { buffer!![it].toInt() and 0xFF }
        // Returning length reports every byte as transferred.
        return length
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingConnection::class])
class UsbTest {

    private val app = RuntimeEnvironment.getApplication()
    private val usb = shadowOf(app.getSystemService(UsbManager::class.java))

    /**
     * Builds a device with one configuration holding one interface of class cls, with a single
     * bulk endpoint at address 0x02; the class defaults to vendor-specific.
     */
    private fun board(vid: Int, pid: Int, cls: Int = UsbConstants.USB_CLASS_VENDOR_SPEC): UsbDevice {
        val intf = UsbInterface(0, 0, null, cls, 0, 0)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val cfg = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
        // The device path is what the DEVICE readout is expected to show.
        return UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, null, null, "1.0", arrayOf(cfg),
            null, false, false, false, false, false).build(IUsbSerialReader.Default())
    }

    private fun attached(d: UsbDevice) = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d)

    /**
     * Reads the five USB readouts in panel order.
     */
    private fun MDIMainActivity.panel() = with(binding) {
        listOf(tvUsbStatus, tvUsbDevice, tvUsbVid, tvUsbPid, tvUsbType).map { it.text.toString() }
    }

    @Before fun clear() { MDITerminalLogger.clear(); RecordingConnection.requests.clear(); RecordingConnection.closed = 0 }

    @Test
    fun boardAtStartIsConnectedShownAndDetached() {
        // The second argument grants permission for the device in the shadow.
        usb.addOrUpdateUsbDevice(board(0x10C4, 0xEA60), true)
        val a = Robolectric.buildActivity(MDIMainActivity::class.java).setup().get()
        idleUntil { terminal(a).contains("    USB: ESP32 DETECTED — Silicon Labs CP210x") }
        idleUntil { a.binding.tvUsbStatus.text.toString() == "● USB DEVICE DETECTED" }
        assertEquals(listOf("● USB DEVICE DETECTED", "DEVICE : /dev/bus/usb/001/002", "VID    : 0x10C4",
            "PID    : 0xEA60", "TYPE   : ESP32 DETECTED"), a.panel())
        // The setup sent to this board must include request 0x1E with exactly these payload bytes.
        assertTrue(RecordingConnection.requests.contains(listOf(0x1E, 0, 0, 0x00, 0xC2, 0x01, 0x00)))

        // The detach broadcast carries no device, yet it still returns the screen to simulation
        // mode and clears the readouts.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        idleUntil { terminal(a).contains("    USB déconnecté") }
        idleUntil { a.binding.tvUsbStatus.text.toString() == "○ SIMULATION MODE" }
        assertEquals("VID    : —", a.binding.tvUsbVid.text.toString())
    }

    @Test
    fun boardFromAttachIntentOrBroadcastNeedsPermission() {
        val ch340 = board(0x1A86, 0x7523).also { usb.addOrUpdateUsbDevice(it, true) }
        val a = Robolectric.buildActivity(MDIMainActivity::class.java, attached(ch340)).setup().get()
        idleUntil { terminal(a).contains("USB: ARDUINO DETECTED — WCH CH340") }
        // The intent's board is also in the device list, so it is connected twice: the first connection is closed.
        idleUntil { RecordingConnection.closed == 1 }
        // The board with this vendor and product gets two setup requests with no payload.
        assertTrue(RecordingConnection.requests.contains(listOf(0x9A, 0x1312, 0xCC03)))
        assertTrue(RecordingConnection.requests.contains(listOf(0x9A, 0x0F2C, 0x08)))
        // Disconnects so the next phase starts with no open board.
        a.viewModel.disconnectUsb()

        val cdc = board(0x1234, 0x0001, UsbConstants.USB_CLASS_CDC_DATA)
        usb.removeUsbDevice(ch340)
        // Without permission the board is still read, since the vendor id 0x1234 is stored, but it
        // is not connected and its type stays blank.
        usb.addOrUpdateUsbDevice(cdc, false)
        app.sendBroadcast(attached(cdc))
        idleUntil { a.binding.tvUsbType.text.toString() == "TYPE   : —" && a.viewModel.usbDeviceInfo.value.vendorId == 0x1234 }
        assertFalse(a.viewModel.usbManager.isConnected())

        // Once permission is granted the same broadcast connects, and this class gets request 0x20
        // with a seven-byte payload.
        usb.addOrUpdateUsbDevice(cdc, true)
        app.sendBroadcast(attached(cdc))
        idleUntil { terminal(a).contains("USB: CDC-ACM DETECTED — USB CDC-ACM") }
        idleUntil { a.binding.tvUsbVid.text.toString() == "VID    : 0x1234" }
        assertTrue(RecordingConnection.requests.contains(listOf(0x20, 0, 0, 0x00, 0xC2, 0x01, 0x00, 0, 0, 8)))
    }

    @Test
    fun outputSwitchLogsAndRelabels() {
        val a = Robolectric.buildActivity(MDIMainActivity::class.java).setup().get()
        // The label changes as soon as the switch is set; with no board, the log adds SIMULATION
        // MODE between the ON and OFF lines.
        a.binding.switchUsbOutput.isChecked = true
        assertEquals("USB OUTPUT  [ ON ]", a.binding.switchUsbOutput.text.toString())
        a.binding.switchUsbOutput.isChecked = false
        assertEquals("USB OUTPUT  [ OFF ]", a.binding.switchUsbOutput.text.toString())
        idleUntil { terminal(a).endsWith("    USB OUTPUT: ON\n    SIMULATION MODE\n    USB OUTPUT: OFF\n") }
    }

    @Test
    fun commandsReachTheBoardOnlyWithOutputOn() {
        usb.addOrUpdateUsbDevice(board(0x10C4, 0xEA60), true)
        val a = Robolectric.buildActivity(MDIMainActivity::class.java).setup().get()
        idleUntil { a.viewModel.usbManager.isConnected() }
        // Reads the manager's private connection to get the shadow's stream of bulk data written
        // to the board.
        val conn = a.viewModel.usbManager.field("conn") as UsbDeviceConnection
        val out = shadowOf(conn).outgoingDataStream

        // Each emit waits 100 ms first so the command throttle does not drop it.
        Thread.sleep(100)
        a.viewModel.emit(MDITrackingCommand(30, 0))
        // With output off, nothing is written to the board.
        assertEquals(0, out.available())
        a.binding.switchUsbOutput.isChecked = true
        Thread.sleep(100)
        a.viewModel.emit(MDITrackingCommand(30, -2))
        // Only the PAN line goes out, ended by CR LF; the tilt of -2 adds no line.
        assertEquals("PAN:+30\r\n", String(ByteArray(out.available()).also { out.read(it) }))
    }

    @Test
    fun identifyKnowsTheBoards() {
        val expected = listOf(
            board(0x10C4, 0xEA61) to "ESP32 DETECTED — Silicon Labs CP210x",
            board(0x1A86, 0x5523) to "ARDUINO DETECTED — WCH CH340",
            board(0x0403, 0x6014) to "FTDI DETECTED — FTDI FT232",
            board(0x2341, 0x0043) to "ARDUINO DETECTED — Arduino Official",
            board(0x1234, 0x0001, UsbConstants.USB_CLASS_COMM) to "CDC-ACM DETECTED — USB CDC-ACM",
            board(0x0403, 0x1234) to "UNKNOWN DEVICE — Unknown",
        )
        // Each board is added without permission, scanned by a fresh manager and then removed, so
        // every scan sees that board alone. The cases show that a known vendor with an unknown
        // product is labelled Unknown, and that an unknown vendor with the comm class is labelled
        // CDC-ACM.
        for ((d, label) in expected) {
            usb.addOrUpdateUsbDevice(d, false)
            val m = MDIUsbSerialManager(app).apply { scanDevices() }
            assertEquals(label, m.readDeviceInfo().let { "${it.deviceTypeLabel} — ${it.vendorName}" })
            usb.removeUsbDevice(d)
        }
    }
}
