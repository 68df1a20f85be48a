package com.teldefen.fixle.usb

data class MDIUsbDeviceInfo(
    val deviceName: String = "",
    val vendorId: Int = 0,
    val productId: Int = 0,
    val vendorName: String = "",
    val deviceType: MDIUsbDeviceType = MDIUsbDeviceType.UNKNOWN,
    val isConnected: Boolean = false
) {
    val vendorIdHex: String
        get() = "".format(vendorId)

    val productIdHex: String
        get() = "".format(productId)

    val deviceTypeLabel: String
        get() = when (deviceType) {
            MDIUsbDeviceType.ESP32   -> "ESP32 DETECTED"
            MDIUsbDeviceType.ARDUINO -> "ARDUINO DETECTED"
            MDIUsbDeviceType.FTDI    -> "FTDI DETECTED"
            MDIUsbDeviceType.CDC_ACM -> ""
            MDIUsbDeviceType.UNKNOWN -> "UNKNOWN DEVICE"
        }
}
