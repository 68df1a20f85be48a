/*
 * Device families the serial manager can assign to a device, with UNKNOWN as the default and
 * fallback.
 */
package com.teldefen.fixle.usb

enum class MDIUsbDeviceType {
    ESP32,
    ARDUINO,
    FTDI,
    CDC_ACM,
    UNKNOWN
}
