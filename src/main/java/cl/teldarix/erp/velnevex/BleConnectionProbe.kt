/*
 * Tries a BLE GATT printer link through BluetoothPrinterManager.connectBleAuto.
 */
package cl.teldarix.erp.velnevex

import android.bluetooth.BluetoothDevice

internal suspend fun probeBleConnection(device: BluetoothDevice): Boolean {
    return BluetoothPrinterManager.connectBleAuto(device)
}
