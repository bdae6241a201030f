package cl.teldarix.erp.velnevex

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens a persistent connection, races BLE vs SPP, and returns true once the
 * first successful connection is established.
 *
 * Strategy:
 *  - Close any existing connection first.
 *  - Race BLE connect and SPP connect simultaneously using async/await.
 *  - A shared [CompletableDeferred] acts as the "winner gate": it completes with
 *    the type of the first side that connects ("ble" or "spp").
 *  - The function awaits the winner, then cancels both racing jobs and closes
 *    the connection of the other type.
 *  - If both fail, or nothing wins within 8 seconds, disconnects and returns false.
 *
 * Must be called from a coroutine (e.g. inside a launch block).
 */
internal suspend fun BluetoothPrinterManager.openPersistentConnection(address: String): Boolean {
    disconnect()

    // The whole race is capped at 8 seconds. On timeout this yields null, which becomes false and
    // leads to the disconnect at the end.
    val result = withTimeoutOrNull(8_000L) {
        // Completes with the winner type (ble/spp), or null once both sides finished without connecting.
        val winner = CompletableDeferred<String?>()
        // Each side's finally increments this. The second side to finish completes the winner gate
        // with null, so the await below cannot hang when neither side connects. If a winner was
        // already set, that later complete is a no-op.
        val done = AtomicInteger(0) // how many sides have fully cleaned up

        val bleJob = async {
            var candidate: BluetoothGatt? = null
            try {
                disconnectGatt()
                val adapter = getBluetoothAdapter() ?: return@async
                adapter.cancelDiscovery()
                val device = adapter.getRemoteDevice(address)

                // Suspends until one of the GATT callbacks resumes it. Callbacks can fire more
                // than once, for example a disconnect after a connect, so every resume is guarded
                // by isActive to avoid resuming twice.
                suspendCancellableCoroutine<Unit> { cont ->
                    val pendingGatt = device.connectGatt(TeldarixApplication.appContext, false, object : BluetoothGattCallback() {
                        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                            when {
                                newState == BluetoothProfile.STATE_CONNECTED -> {
                                    // Recorded so the finally block can close this GATT if no
                                    // writable characteristic is found.
                                    candidate = gatt
                                    try { gatt.discoverServices() } catch (e: Exception) {
                                        Log.e("BtPrinterMgr", "BLE discoverServices call failed: ${e.message}")
                                        if (cont.isActive) cont.resume(Unit)
                                    }
                                }
                                // This branch is checked after CONNECTED, so a CONNECTED event
                                // with an error status still goes on to service discovery.
                                newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS -> {
                                    if (cont.isActive) cont.resume(Unit)
                                }
                            }
                        }

                        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                            try {
                                if (status != BluetoothGatt.GATT_SUCCESS) {
                                    if (cont.isActive) cont.resume(Unit)
                                    return
                                }

                                var char: BluetoothGattCharacteristic? = null
                                for (service in gatt.services) {
                                    for (c in service.characteristics) {
                                        // Takes the first characteristic with write or
                                        // write-without-response, in the order the services and
                                        // characteristics are listed.
                                        if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 ||
                                            c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
                                        ) {
                                            char = c
                                            break
                                        }
                                    }
                                    // The inner break only leaves the characteristic loop, so the
                                    // service loop needs its own exit.
                                    if (char != null) break
                                }

                                if (char != null) {
                                    bleGatt = gatt
                                    bleCharacteristic = char
                                    connectionType = "ble"
                                    if (cont.isActive) cont.resume(Unit)
                                } else {
                                    if (cont.isActive) cont.resume(Unit)
                                }
                            } catch (e: Exception) {
                                Log.e("BtPrinterMgr", "BLE onServicesDiscovered error: ${e.message}")
                                if (cont.isActive) cont.resume(Unit)
                            }
                        }

                        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                Log.e("BtPrinterMgr", "BLE onCharacteristicWrite failed (status=$status)")
                            }
                        }
                    })

                    // A null return means the connect attempt never started, so nothing is left to
                    // wait for.
                    if (pendingGatt != null) candidate = pendingGatt
                    if (pendingGatt == null) {
                        // If we couldn't even start the connect call, resolve waiter.
                        if (cont.isActive) cont.resume(Unit)
                    }

                    // Runs when the race is lost or times out, so a connect still in flight does
                    // not outlive this job.
                    cont.invokeOnCancellation {
                        try { pendingGatt?.disconnect() } catch (_: Exception) {}
                        try { pendingGatt?.close() } catch (_: Exception) {}
                    }
                }

                // connectionType is shared with the SPP side, so it is checked together with
                // bleGatt before claiming the win.
                if (bleGatt != null && connectionType == "ble") {
                    winner.complete("ble")
                    return@async
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Timeout/cancel — cleanup below
            } catch (e: Exception) {
                Log.e("BtPrinterMgr", "BLE connectPersistent job error: ${e.message}")
            } finally {
                val leftoverGatt = candidate
                // Unless BLE ended up as the active type, the candidate GATT is released and the
                // shared BLE fields are cleared.
                if (connectionType != "ble" && leftoverGatt != null) {
                    try { leftoverGatt.disconnect(); leftoverGatt.close() } catch (_: Exception) {}
                    bleGatt = null
                    bleCharacteristic = null
                } else if (leftoverGatt != null && bleGatt == null) {
                    // Safety: if something left it dangling, close it.
                    try { leftoverGatt.disconnect(); leftoverGatt.close() } catch (_: Exception) {}
                    bleGatt = null
                    bleCharacteristic = null
                }
                // Completes with null only after both sides have finished. Until then the other
                // side may still win.
                if (done.incrementAndGet() >= 2) winner.complete(null)
            }
        }

        // The SPP connect blocks its thread, so it runs on an IO thread instead of the caller's.
        val sppJob = async(Dispatchers.IO) {
            var candidate: BluetoothSocket? = null
            try {
                disconnectSpp()
                val adapter = getBluetoothAdapter() ?: return@async
                adapter.cancelDiscovery()
                val device = adapter.getRemoteDevice(address)

                // The SPP attempt has its own 5-second cap, which sits inside the overall 8
                // seconds. A timeout counts as a failed attempt.
                val result = withTimeoutOrNull(5_000L) {
                    suspendCancellableCoroutine<Boolean> { cont ->
                        try {
                            candidate = device.createRfcommSocketToServiceRecord(SPP_UUID)
                            candidate!!.connect()

                            persistentSocket = candidate
                            persistentOut = candidate!!.outputStream
                            connectionType = "spp"

                            if (cont.isActive) cont.resume(true)
                        } catch (e: Exception) {
                            Log.e("BtPrinterMgr", "SPP connectPersistent job error: ${e.message}")
                            if (cont.isActive) cont.resume(false)
                        }

                        // On cancellation, this undoes anything this side already published into
                        // the shared SPP fields.
                        cont.invokeOnCancellation {
                            try { candidate?.close() } catch (_: Exception) {}
                            // If we partially connected, fully unwind.
                            try { persistentSocket?.close() } catch (_: Exception) {}
                            try { persistentOut?.close() } catch (_: Exception) {}
                            persistentSocket = null
                            persistentOut = null
                            if (connectionType == "spp") connectionType = "none"
                        }
                    }
                } ?: false

                if (result) {
                    winner.complete("spp")
                    return@async
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Timeout/cancel — cleanup below
            } catch (e: Exception) {
                Log.e("BtPrinterMgr", "SPP connectPersistent job error: ${e.message}")
            } finally {
                // If the waiter timed out, this socket never got published.
                // Close it so it can't connect later and steal the type.
                if (connectionType != "spp") {
                    try { candidate?.close() } catch (_: Exception) {}
                    persistentSocket = null
                    persistentOut = null
                } else if (candidate != null && persistentSocket == null) {
                    // Safety: if something published null/mismatched, still close.
                    try { candidate?.close() } catch (_: Exception) {}
                    persistentOut = null
                    if (connectionType == "spp") connectionType = "none"
                }
                // Same counting as on the BLE side. The last side to finish releases the waiter
                // with null.
                if (done.incrementAndGet() >= 2) winner.complete(null)
            }
        }

        // Yields "ble" or "spp" from whichever side connected first, or null if both finished
        // without connecting.
        val winnerType = winner.await()

        // Cancel both racing jobs
        bleJob.cancel()
        // The winner's job has already returned. Cancelling makes the losing side run its cleanup
        // in its finally block.
        sppJob.cancel()

        // For BLE winner, ensure only the winning variant remains connected
        if (winnerType == "ble") {
            // If the SPP side had also published a socket, it is closed here so only the BLE link
            // remains.
            persistentOut?.let { try { it.close() } catch (_: Exception) {} }
            persistentSocket?.let { try { it.close() } catch (_: Exception) {} }
            persistentOut = null
            persistentSocket = null
            connectionType = "ble"
        } else if (winnerType == "spp") {
            // For SPP winner, close the BLE variant if it stayed connected.
            bleGatt?.let { try { it.close() } catch (_: Exception) {} }
            bleGatt = null
            bleCharacteristic = null
            connectionType = "spp"
        } else {
            // Both sides failed, which is treated the same as a timeout.
            return@withTimeoutOrNull false
        }

        true
    } ?: false

    // Any failure or timeout tears everything down, so no half-open link is left behind.
    if (!result) disconnect()
    return result
}

// Closes the BLE side of the printer link, leaving the SPP side as it is.
private fun BluetoothPrinterManager.disconnectGatt() {
    try { bleGatt?.disconnect(); bleGatt?.close() } catch (_: Exception) {}
    bleGatt = null
    bleCharacteristic = null
    if (connectionType == "ble") connectionType = "none"
}

// Closes the SPP side of the printer link, leaving the BLE side as it is.
private fun BluetoothPrinterManager.disconnectSpp() {
    try { persistentOut?.close(); persistentSocket?.close() } catch (_: Exception) {}
    persistentOut = null
    persistentSocket = null
    if (connectionType == "spp") connectionType = "none"
}
