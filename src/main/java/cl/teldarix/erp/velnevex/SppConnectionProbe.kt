/*
 * Opens a secure SPP socket to a MAC address and, on success, installs it as
 * BluetoothPrinterManager's persistent SPP printer link that sendBytes writes to.
 */
package cl.teldarix.erp.velnevex

import android.util.Log

internal suspend fun probeSppConnection(address: String): Boolean {
    return try {
        val adapter = BluetoothPrinterManager.getBluetoothAdapter() ?: return false
        adapter.cancelDiscovery()
        val device = adapter.getRemoteDevice(address)
        val socket = device.createRfcommSocketToServiceRecord(BluetoothPrinterManager.SPP_UUID)
        // A socket that fails to connect is closed before the failure is reported.
        try { socket.connect() } catch (e: Exception) { runCatching { socket.close() }; throw e }
        // The shared fields are set only after connect() succeeds, with connectionType "spp" last;
        // a failure anywhere returns false and leaves them as they were.
        BluetoothPrinterManager.persistentSocket = socket
        BluetoothPrinterManager.persistentOut = socket.outputStream
        BluetoothPrinterManager.persistentAddress = address
        BluetoothPrinterManager.connectionType = "spp"
        Log.d("BtPrinterMgr", "SPP connection opened to $address")
        true
    } catch (e: Exception) {
        Log.e("BtPrinterMgr", "SPP connection failed", e)
        false
    }
}
