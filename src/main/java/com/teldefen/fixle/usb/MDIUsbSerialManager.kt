/*
 * Finds an attached USB serial adapter, works out its type from vendor and product IDs or
 * interface classes, and opens it for writing. A connection claims one interface and one bulk OUT
 * endpoint, then sets the line to 115200 baud using the chip's own control requests or standard
 * CDC line coding. Commands go out as ASCII lines ending in CRLF; nothing is ever read back from
 * the device. The handle fields and two StateFlows are set together in tryConnect and reset
 * together in disconnect, and release ends the manager's use.
 */
package com.teldefen.fixle.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MDIUsbSerialManager(private val context: Context) {

    companion object {
        private const val TAG          = "MDIUsbSerialManager"
        private const val BAUD         = 115200
        /**
         * Milliseconds allowed for each bulk write in sendCommand; control transfers use their own
         * 500 ms.
         */
        private const val TIMEOUT      = 200

        /**
         * identify needs both the VID and a listed PID, but configureBaud matches on the VID
         * alone, so any PID from these vendors gets that chip's setup.
         */
        private const val CP210X_VID   = 0x10C4
        private val CP210X_PIDS        = setOf(0xEA60, 0xEA61)

        private const val CH340_VID    = 0x1A86
        private val CH340_PIDS         = setOf(0x7523, 0x5523, 0x7522)

        private const val FTDI_VID     = 0x0403
        private val FTDI_PIDS          = setOf(0x6001, 0x6010, 0x6014)

        /**
         * These VIDs match any PID and are checked only after the three chip tables.
         */
        private val ARDUINO_VIDS       = setOf(0x2341, 0x1B4F, 0x239A)
    }

    private val mgr: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * All four are set together on a successful connect and cleared together in disconnect; ep is
     * the bulk OUT endpoint that sendCommand writes to.
     */
    private var dev: UsbDevice?        = null
    private var conn: UsbDeviceConnection? = null
    private var intf: UsbInterface?    = null
    private var ep: UsbEndpoint?       = null

    /**
     * Can hold an identified device that is not connected, for example after scanDevices or a
     * connect attempt without permission.
     */
    private val _info      = MutableStateFlow(MDIUsbDeviceInfo())
    val deviceInfo: StateFlow<MDIUsbDeviceInfo> = _info.asStateFlow()

    private val _connected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _connected.asStateFlow()

    fun connect(): Boolean {
        val list = mgr.deviceList?.takeIf { it.isNotEmpty() } ?: run { clear(); return false }
        // any stops at the first device that connects, in map iteration order; if none does, clear
        // also drops the info a permission-less device had just published.
        return list.values.any { tryConnect(it) }.also { ok -> if (!ok) clear() }
    }

    /**
     * Unlike connect(), a failure here does not call clear, so earlier published state may remain.
     */
    fun connect(device: UsbDevice): Boolean = tryConnect(device)

    /**
     * The interface is released before the connection closes, and the finally block resets the
     * state even if either step throws.
     */
    fun disconnect() {
        try {
            intf?.let { i -> conn?.releaseInterface(i) }
            conn?.close()
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "")
        } finally {
            dev = null; conn = null; intf = null; ep = null
            _connected.value = false
            _info.value = MDIUsbDeviceInfo()
        }
    }

    /**
     * "PING" becomes the 6 bytes P I N G CR LF; the result is true when bulkTransfer reports a
     * count of zero or more, and false on -1 or an exception.
     */
    fun sendCommand(cmd: String): Boolean {
        if (!isConnected()) return false
        val bytes = "$cmd\r\n".toByteArray(Charsets.US_ASCII)
        return try {
            // conn was checked to be non-null by isConnected just above.
            conn!!.bulkTransfer(ep, bytes, bytes.size, TIMEOUT) >= 0
        } catch (e: Exception) { false }
    }

    fun isConnected(): Boolean = _connected.value && conn != null

    fun readDeviceInfo(): MDIUsbDeviceInfo = _info.value

    /**
     * Identifies only the first listed device without connecting, and leaves the connection flag
     * as it is unless the list is empty.
     */
    fun scanDevices() {
        val list = mgr.deviceList?.takeIf { it.isNotEmpty() } ?: run { clear(); return }
        val d = list.values.first()
        _info.value = identify(d)
    }

    /**
     * Once the scope is cancelled it cannot be used again, so this ends the manager's life.
     */
    fun release() { scope.cancel(); disconnect() }

    @Synchronized
    private fun tryConnect(device: UsbDevice): Boolean {
        if (!mgr.hasPermission(device)) {
            _info.value = identify(device)
            return false
        }
        val info = identify(device)
        val ui = findInterface(device) ?: return false
        val endpoint = findEndpoint(ui) ?: return false
        // An open connection is released first, so connecting again does not leak it.
        disconnect()
        val c = mgr.openDevice(device) ?: return false
        // Passing true for force lets the claim detach a kernel driver that holds the interface.
        if (!c.claimInterface(ui, true)) { c.close(); return false }
        // Baud setup errors are only logged, so the connection still counts as open.
        configureBaud(c, device, BAUD)
        dev = device; conn = c; intf = ui; ep = endpoint
        _connected.value = true
        _info.value = info.copy(isConnected = true)
        return true
    }

    private fun identify(d: UsbDevice): MDIUsbDeviceInfo {
        val vid = d.vendorId
        val pid = d.productId
        // The first matching branch wins, so a CH340 is reported as ARDUINO and an Arduino-VID
        // board with CDC interfaces never reaches the CDC_ACM branch.
        val (type, vendor) = when {
            vid == CP210X_VID && pid in CP210X_PIDS -> MDIUsbDeviceType.ESP32   to "Silicon Labs CP210x"
            vid == CH340_VID  && pid in CH340_PIDS  -> MDIUsbDeviceType.ARDUINO to "WCH CH340"
            vid == FTDI_VID   && pid in FTDI_PIDS   -> MDIUsbDeviceType.FTDI    to "FTDI FT232"
            vid in ARDUINO_VIDS                      -> MDIUsbDeviceType.ARDUINO to "Arduino Official"
            hasCdc(d)                                -> MDIUsbDeviceType.CDC_ACM to "USB CDC-ACM"
            else                                     -> MDIUsbDeviceType.UNKNOWN to "Unknown"
        }
        return MDIUsbDeviceInfo(
            deviceName  = d.deviceName,
            vendorId    = vid,
            productId   = pid,
            vendorName  = vendor,
            deviceType  = type,
            isConnected = false
        )
    }

    private fun hasCdc(d: UsbDevice): Boolean =
        (0 until d.interfaceCount).any { i ->
            d.getInterface(i).let { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA || it.interfaceClass == UsbConstants.USB_CLASS_COMM }
        }

    /**
     * Takes the first vendor-specific or CDC data interface, skipping a CDC communications
     * interface, falls back to interface 0, and is null only for a device with no interfaces.
     */
    private fun findInterface(d: UsbDevice): UsbInterface? =
        (0 until d.interfaceCount).firstNotNullOfOrNull { i ->
            d.getInterface(i).takeIf { it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC || it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
        } ?: if (d.interfaceCount > 0) d.getInterface(0) else null

    /**
     * A null result here makes tryConnect fail before any existing connection is touched.
     */
    private fun findEndpoint(iface: UsbInterface): UsbEndpoint? =
        (0 until iface.endpointCount).firstNotNullOfOrNull { i ->
            iface.getEndpoint(i).takeIf { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
        }

    // Vendor-specific control requests to set up the serial line
    private fun configureBaud(c: UsbDeviceConnection, d: UsbDevice, baud: Int) {
        // Little-endian bytes of the baud: 115200 is 0x0001C200, giving 00 C2 01 00.
        val le = ByteArray(4) { (baud shr (8 * it)).toByte() }
        try {
            when {
                d.vendorId == CP210X_VID -> {
                    c.controlTransfer(0x41, 0x00, 0x0001, 0, null, 0, 500)
                    c.controlTransfer(0x40, 0x1E, 0x0000, 0, le, 4, 500)
                    c.controlTransfer(0x41, 0x03, 0x0800, 0, null, 0, 500)
                }
                d.vendorId == CH340_VID -> {
                    c.controlTransfer(0x40, 0xA1, 0x0000, 0, null, 0, 500)
                    // For 115200, div is exactly 13304 and f is 52232 (0xCC08), so the requests
                    // carry 0xCC03 and 0x08.
                    val div = (1532620800L / baud).toInt()
                    // Prescaler 3 with divisor 0x10000 - div, right from about 23 400 baud up.
                    val f = 0x10000 - div
                    c.controlTransfer(0x40, 0x9A, 0x1312, (f and 0xFF00) or 3, null, 0, 500)
                    c.controlTransfer(0x40, 0x9A, 0x0F2C, f and 0xFF, null, 0, 500)
                }
                d.vendorId == FTDI_VID -> {
                    c.controlTransfer(0x40, 0x00, 0x0000, 0, null, 0, 500)
                    // Integer division: 3 000 000 / 115200 gives 26.
                    c.controlTransfer(0x40, 0x03, (3_000_000 / baud), 0, null, 0, 500)
                    c.controlTransfer(0x40, 0x04, 0x0008, 0, null, 0, 500)
                }
                // Reached only when the VID is none of the three chip vendors, which includes
                // Arduino-VID boards with CDC interfaces.
                hasCdc(d) -> {
                    // Line coding: baud, 1 stop bit, no parity, 8 data bits.
                    c.controlTransfer(0x21, 0x20, 0x0000, 0, le + byteArrayOf(0, 0, 8), 7, 500)
                    // Value 3 sets both DTR and RTS in the CDC control line state request.
                    c.controlTransfer(0x21, 0x22, 0x0003, 0, null, 0, 500)
                }
            }
        } catch (e: Exception) {
            // No controlTransfer return value is checked, so a request that fails without throwing
            // goes unnoticed.
            Log.e(TAG, e.message ?: "")
        }
    }

    /**
     * Resets only the published flows; the handle fields and any open connection stay as they are.
     */
    private fun clear() {
        _connected.value = false
        _info.value = MDIUsbDeviceInfo()
    }
}
