package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until [deferred] is completed with the result of the BLE write
 * and returns that result.
 */
internal suspend fun awaitBleWriteResult(deferred: CompletableDeferred<Boolean>): Boolean {
    // Returns the value that completes the deferred, and suspends until someone completes it.
    return deferred.await()
}
