/*
 * Stops the Bluetooth printer scan when its Compose DisposableEffect leaves composition.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.DisposableEffectResult

class StopScanDisposable : DisposableEffectResult {
    override fun dispose() {
        BluetoothPrinterManager.stopScan()
    }
}
