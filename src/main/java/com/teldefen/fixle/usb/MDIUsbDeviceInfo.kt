/*
 * Immutable snapshot of one USB device as the serial manager identified it, with display helpers
 * for hex IDs and a fixed label per type. The defaults describe no device.
 */
package com.teldefen.fixle.usb

data class MDIUsbDeviceInfo(
    val deviceName: String = "",
    val vendorId: Int = 0,
    val productId: Int = 0,
    val vendorName: String = "",
    val deviceType: MDIUsbDeviceType = MDIUsbDeviceType.UNKNOWN,
    val isConnected: Boolean = false
) {
    /**
     * Always a 0x prefix plus at least four uppercase hex digits, so vendorId 0x403 gives
     * "0x0403".
     */
    val vendorIdHex: String
        get() = "0x%04X".format(vendorId)

    val productIdHex: String
        get() = "0x%04X".format(productId)

    val deviceTypeLabel: String
        get() = when (deviceType) {
            MDIUsbDeviceType.ESP32   -> "ESP32 DETECTED"
            MDIUsbDeviceType.ARDUINO -> "ARDUINO DETECTED"
            MDIUsbDeviceType.FTDI    -> "FTDI DETECTED"
            MDIUsbDeviceType.CDC_ACM -> "CDC-ACM DETECTED"
            MDIUsbDeviceType.UNKNOWN -> "UNKNOWN DEVICE"
        }
}
