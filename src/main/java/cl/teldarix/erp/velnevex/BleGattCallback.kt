/*
 * Drives one BLE GATT connection attempt and reports its result through a single suspended
 * continuation. When the link connects, it starts service discovery. It then picks the first
 * characteristic that allows write or write-without-response. It stores the gatt, that
 * characteristic, the "ble" type and a profile name in BluetoothPrinterManager's shared fields,
 * then resumes true. A disconnect, a failed discovery or the lack of a writable characteristic
 * closes the gatt and resumes false. Later write callbacks complete
 * BluetoothPrinterManager.writeDeferred, and MTU changes update bleMtu.
 */
package cl.teldarix.erp.velnevex

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.util.Log

import kotlinx.coroutines.CancellableContinuation

private const val TAG = "BtPrinterMgr"

/**
 * Callback GATT: resume(true) en BLE conexión lista, resume(false) en fallo.
 */
class BleGattCallback(
    private val cont: CancellableContinuation<Boolean>
) : BluetoothGattCallback() {

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Once the continuation has been resumed or cancelled, state changes are ignored. This
        // keeps a later disconnect from closing the gatt that BluetoothPrinterManager now holds.
        if (cont.isCompleted) return
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.d(TAG, "BLE GATT connected, discovering services...")
                // The continuation is not resumed here; the result comes from
                // onServicesDiscovered.
                gatt.discoverServices()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.d(TAG, "BLE GATT disconnected (status=$status)")
                try { gatt.close() } catch (_: Exception) {}
                // The isActive check avoids resuming a continuation that was cancelled after the
                // first check.
                if (cont.isActive) cont.resume(false, BleConnectionStateNoOpHandler)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (cont.isCompleted) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "BLE service discovery failed: $status")
            try { gatt.close() } catch (_: Exception) {}
            if (cont.isActive) cont.resume(false, BleServicesFailedNoOpHandler)
            return
        }

        var foundChar: BluetoothGattCharacteristic? = null
        var foundServiceUuid: String? = null
        // Null service or characteristic lists are treated as empty. The first writable
        // characteristic found in iteration order wins, so a writable characteristic in an early
        // service beats any in later services.
        for (svc in gatt.services ?: emptyList()) {
            for (ch in svc.characteristics ?: emptyList()) {
                val props = ch.properties
                if (props and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ) {
                    foundChar = ch
                    foundServiceUuid = svc.uuid.toString()
                    Log.d(TAG, "BLE found writable char: ${ch.uuid} in service: ${svc.uuid}")
                    break
                }
            }
            // The inner break only leaves the characteristic loop; this check stops the service
            // loop too.
            if (foundChar != null) break
        }

        if (foundChar == null) {
            Log.d(TAG, "BLE no writable characteristic found in any service")
            try { gatt.close() } catch (_: Exception) {}
            if (cont.isActive) cont.resume(false, BleNoWritableCharNoOpHandler)
            return
        }

        // The shared fields are set before resuming, so the awaiting caller finds the connection
        // ready.
        BluetoothPrinterManager.bleGatt = gatt
        BluetoothPrinterManager.bleCharacteristic = foundChar
        BluetoothPrinterManager.connectionType = "ble"
        // Uses the first 8 characters of the service UUID string, for example "12345678" from
        // "12345678-0000-…". The "auto" fallback applies only if the UUID is null.
        BluetoothPrinterManager.connectedBleProfileName = foundServiceUuid?.take(8) ?: "auto"
        Log.d(TAG, "BLE connection established: service=${foundServiceUuid}, char=${foundChar.uuid}")

        // Negotiate larger MTU; failures are ignored
        try { gatt.requestMtu(247) } catch (_: Exception) {}

        // Resumes without waiting for onMtuChanged, so sending may start before bleMtu reflects
        // the negotiated size.
        if (cont.isActive) cont.resume(true, BleServicesReadyNoOpHandler)
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        Log.d(TAG, "BLE write callback: status=$status")
        // Any non-success status completes with false. If no write is pending, writeDeferred is
        // null and nothing happens.
        BluetoothPrinterManager.writeDeferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // For example, an mtu of 247 gives 244 and an mtu of 23 gives 20. The result is kept
        // within 20..512, and a failed negotiation leaves bleMtu unchanged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // ATT MTU minus 3 bytes ATT header = max write payload
            BluetoothPrinterManager.bleMtu = (mtu - 3).coerceIn(20, 512)
            Log.d(TAG, "BLE MTU negotiated: $mtu (payload: ${BluetoothPrinterManager.bleMtu})")
        }
    }
}
