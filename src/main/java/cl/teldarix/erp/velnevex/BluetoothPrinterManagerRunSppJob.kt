/*
 * Runs the SPP side of a connection race. Success completes the winner as "spp", and the second
 * failure completes it with null.
 */
package cl.teldarix.erp.velnevex

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred

suspend fun runSppJob(address: String, winner: CompletableDeferred<String?>, doneCount: AtomicInteger) {
    val sppOk = BluetoothPrinterManager.trySppConnection(address)
    if (sppOk) winner.complete("spp") else if (doneCount.incrementAndGet() == 2) winner.complete(null)
}
