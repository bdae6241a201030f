package cl.teldarix.erp.velnevex

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred

/**
 * Intenta la conexión BLE (GATT); marca "ble" como ganador si tiene éxito,
 * o completa con null cuando ambos intentos han fallado.
 */
suspend fun runBleJob(address: String, winner: CompletableDeferred<String?>, doneCount: AtomicInteger) {
    val bleOk = try { BluetoothPrinterManager.tryBleConnection(address) } catch (_: Exception) { false }
    // complete() takes effect once, so the first success wins; the second failure yields null.
    if (bleOk) winner.complete("ble") else if (doneCount.incrementAndGet() == 2) winner.complete(null)
}
