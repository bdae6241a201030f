/*
 * Standalone ACTION_FOUND receiver that turns each discovered Bluetooth device into a BtDevice,
 * typed by BluetoothPrinterManager.guessDeviceType and flagged bonded from its bond state. On API
 * 33 and later it uses the typed getParcelableExtra overload, on older releases the deprecated
 * one.
 */
package cl.teldarix.erp.velnevex

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

internal class BtScanReceiver(
    private val onDevice: (BtDevice) -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (BluetoothDevice.ACTION_FOUND != intent.action) return
        val dev = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        } ?: return
        // Devices with a null or blank name are dropped, unlike startScan's receiver, which
        // substitutes the address.
        val n = dev.name ?: return
        if (n.isBlank()) return
        val address = dev.address
        val type = BluetoothPrinterManager.guessDeviceType(n)
        val paired = dev.bondState == BluetoothDevice.BOND_BONDED
        onDevice(BtDevice(n, address, type, paired))
    }
}
