package cl.teldarix.erp.velnevex

import android.bluetooth.BluetoothDevice
import android.util.Log

/**
 * Attempts to bond (pair) with a Bluetooth device by address.
 * For a USB printer address, returns whether the USB target is present.
 * Otherwise returns true if the device is already bonded or pairing was started.
 * Uses reflection to call createBond().
 */
internal suspend fun BluetoothPrinterManager.pairDevice(address: String): Boolean {
    if (isUsbPrinterAddress(address)) return usbTargetPresent(address)
    return try {
        val adapter = getBluetoothAdapter() ?: return false
        adapter.cancelDiscovery()
        val device = adapter.getRemoteDevice(address)

        // An existing bond is reported as success without starting a new one.
        if (device.bondState == BluetoothDevice.BOND_BONDED) return true

        val method = device.javaClass.getMethod("createBond")
        // A true result only means bonding was started, not that it finished. A null or
        // non-Boolean result gives false.
        method.invoke(device) as? Boolean ?: false
    } catch (e: Exception) {
        Log.e("BtPrinterMgr", "pairDevice failed", e)
        false
    }
}
