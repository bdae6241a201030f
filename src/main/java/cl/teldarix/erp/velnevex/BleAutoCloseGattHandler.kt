/*
 * Cancellation handler that closes the given GATT connection, ignoring any exception from close
 * and the cause.
 */
package cl.teldarix.erp.velnevex

import android.bluetooth.BluetoothGatt

/**
 * Cierra el GATT al cancelarse connectBleAuto.
 */
internal class BleAutoCloseGattHandler(private val gatt: BluetoothGatt) : Function1<Throwable, Unit> {
    override fun invoke(cause: Throwable) {
        try { gatt.close() } catch (_: Exception) {}
    }
}
