/*
 * Inventories the peripherals the app can see and identifies the Android device it runs on. One
 * Context, stored by init, is shared by every query, so init must run first. Until then the list
 * methods return empty lists and getDeviceId returns "unknown-device". USB devices come from
 * UsbManager and are classified by vendor id and product name. Bluetooth devices come only from
 * the adapter's bonded set and are classified by name. Each classified device is wrapped in a
 * DeviceState whose driver label getDriverName derives from its type.
 */
package cl.teldarix.erp.velnevex

import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.provider.Settings

object DeviceManager {
    /**
     * Holds whichever Context was last passed to init; a later call replaces it.
     */
    private var context: Context? = null

    fun init(ctx: Context) {
        context = ctx
    }

    fun getConnectedDevices(): List<DeviceState> {
        val ctx = context ?: return emptyList()
        val devices = mutableListOf<DeviceState>()

        try {
            val usbManager = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
            // Checks run in order and the first match wins, so a vendor id listed for both
            // printers and scanners yields PRINTER, and a device matching none of them is still
            // reported as a printer.
            usbManager?.deviceList?.forEach { (_, device) ->
                val type = when {
                    isPrinterDevice(device) -> DeviceType.PRINTER
                    isScannerDevice(device) -> DeviceType.SCANNER
                    isScaleDevice(device) -> DeviceType.SCALE
                    isCashDrawerDevice(device) -> DeviceType.CASH_DRAWER
                    else -> DeviceType.PRINTER
                }

                // The port is vendor and product id in lowercase hex without padding, so vendorId
                // 0x1A2B and productId 0x0C give "1a2b:c"; the map key is ignored and the numeric
                // deviceId becomes the id.
                devices.add(DeviceState(
                    id = device.deviceId.toString(),
                    name = device.productName ?: "USB Device",
                    type = type,
                    connectionType = ConnectionType.USB,
                    status = "Conectado",
                    isConnected = true,
                    port = device.vendorId.toString(16) + ":" + device.productId.toString(16),
                    driver = getDriverName(type)
                ))
            }
        } catch (e: Exception) {
            // Any exception discards the devices already collected and returns an empty list
            // rather than a partial one.
            return emptyList()
        }

        return devices
    }

    fun getSystemPorts(): List<SystemPort> {
        val ctx = context ?: return emptyList()
        val ports = mutableListOf<SystemPort>()

        try {
            val usbManager = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
            // Every attached USB device is reported as an occupied port, with no classification.
            usbManager?.deviceList?.forEach { (_, device) ->
                ports.add(SystemPort(
                    name = "USB ${device.deviceId}",
                    type = "USB",
                    status = "Ocupado",
                    device = device.productName ?: "USB Device"
                ))
            }
        } catch (e: Exception) {
            return emptyList()
        }

        return ports
    }

    fun connectDevice(device: DeviceState): Boolean {
        return true
    }

    fun disconnectDevice(device: DeviceState): Boolean {
        return true
    }

    fun getUsbDevices(): List<DeviceState> {
        // Every entry from getConnectedDevices has USB as its connection type, so this returns the
        // same devices.
        return getConnectedDevices().filter { it.connectionType == ConnectionType.USB }
    }

    fun getBluetoothDevices(): List<DeviceState> {
        val ctx = context ?: return emptyList()
        val devices = mutableListOf<DeviceState>()

        try {
            val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // A missing Bluetooth service or adapter yields an empty list.
            val adapter = manager?.adapter ?: return emptyList()

            @Suppress("MissingPermission")
            val bonded = adapter.bondedDevices ?: return emptyList()

            for (dev in bonded) {
                // A device with no name falls back to its hardware address, which then feeds the
                // name checks.
                val name = dev.name ?: dev.address
                // Names matching none of the three checks are skipped by continue, so bonded cash
                // drawers and unrecognised devices never appear.
                val type = when {
                    looksLikePrinterTarget(name, null) -> DeviceType.PRINTER
                    looksLikeScannerTarget(name, null) -> DeviceType.SCANNER
                    looksLikeScaleTarget(name, null) -> DeviceType.SCALE
                    else -> continue
                }

                // Bonded devices are reported as paired but not connected, with the address
                // serving as both id and port.
                devices.add(
                    DeviceState(
                        id = dev.address,
                        name = name,
                        type = type,
                        connectionType = ConnectionType.BLUETOOTH,
                        status = "Pareado",
                        isConnected = false,
                        port = dev.address,
                        driver = getDriverName(type)
                    )
                )
            }
        } catch (e: Exception) {
            return emptyList()
        }

        return devices
    }

    private fun isPrinterDevice(device: UsbDevice): Boolean {
        // Check vendor IDs or names
        val printerVids = listOf(0x04B8, 0x04B9, 0x0519, 0x0DD4, 0x0471, 0x0409)
        // A vendor id match decides at once; the product name is checked only otherwise, and a
        // null name counts as no match.
        if (printerVids.contains(device.vendorId)) return true

        val name = device.productName?.lowercase() ?: return false
        return name.contains("printer") || name.contains("epson") || name.contains("tm-")
    }

    private fun isScannerDevice(device: UsbDevice): Boolean {
        val scannerVids = listOf(0x05E0, 0x04B8, 0x04CC, 0x0400)
        if (scannerVids.contains(device.vendorId)) return true

        val name = device.productName?.lowercase() ?: return false
        return name.contains("scanner") || name.contains("barcode") || name.contains("honeywell")
    }

    private fun isScaleDevice(device: UsbDevice): Boolean {
        // Scale and cash-drawer detection rely on product-name keywords alone, lowercased so the
        // match ignores case.
        val name = device.productName?.lowercase() ?: return false
        return name.contains("scale") || name.contains("balanza") || name.contains("weight")
    }

    private fun isCashDrawerDevice(device: UsbDevice): Boolean {
        val name = device.productName?.lowercase() ?: return false
        return name.contains("cash") || name.contains("drawer") || name.contains("cajon")
    }

    /**
     * The when must cover every DeviceType, so adding a type needs a branch here; the scans above
     * never produce DISPLAY.
     */
    private fun getDriverName(type: DeviceType): String = when (type) {
        DeviceType.PRINTER -> "ESC/POS"
        DeviceType.SCANNER -> "HID Keyboard"
        DeviceType.SCALE -> "Serial Scale"
        DeviceType.CASH_DRAWER -> "Printer Parallel"
        DeviceType.DISPLAY -> "USB HID"
    }

    fun getDeviceId(): String {
        val androidContext = context ?: return "unknown-device"
        // runCatching turns a thrown exception into the same fallback as a null ANDROID_ID.
        return runCatching {
            Settings.Secure.getString(androidContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"
        }.getOrDefault("unknown-device")
    }

    fun getDeviceName(): String {
        // trim removes the separating space when either build field is empty.
        return (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim()
    }

    fun getAvailableSerialPorts(): List<String> {
        return emptyList()
    }
}
