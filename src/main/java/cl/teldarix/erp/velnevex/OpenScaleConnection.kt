package cl.teldarix.erp.velnevex

import android.util.Log

/**
 * Opens a dedicated SPP connection for a weighing scale.
 * Continuously reads incoming data and parses weight lines.
 * Completely independent of the printer connection.
 */
internal suspend fun BluetoothPrinterManager.openScaleConnection(address: String): Boolean {
    // Releases any previous scale socket and reader before opening a new one.
    disconnectScale()

    return try {
        val adapter = getBluetoothAdapter() ?: return false
        adapter.cancelDiscovery()
        val device = adapter.getRemoteDevice(address)

        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        // Blocks until connected. A failure throws, and the catch below then runs disconnectScale.
        socket.connect()

        scaleSocket = socket
        scaleOut = socket.outputStream
        scaleIn = socket.inputStream

        // Clear any stale weight from a previous scale session
        lastWeightGrams = null
        lastWeightTimestampMs = 0L

        // Flush any stale data sitting in the InputStream from before this connection.
        try {
            // available() only counts bytes already buffered, so this discards what is present
            // right now, not later arrivals.
            val staleBytes = scaleIn?.available() ?: 0
            if (staleBytes > 0) {
                scaleIn?.skip(staleBytes.toLong())
                Log.d("BtPrinterMgr", "Scale: flushed $staleBytes stale bytes from input buffer")
            }
        } catch (e: Exception) { /* ignore */ }

        // Background reader thread: collects bytes into lines and parses each non-empty line
        val t = Thread({
            val input = scaleIn ?: return@Thread
            val buffer = StringBuilder()
            try {
                val byte = ByteArray(1)
                while (!Thread.currentThread().isInterrupted) {
                    val n = input.read(byte)
                    if (n <= 0) break
                    // Each byte becomes one char, which fits ASCII weight lines.
                    when (val ch = byte[0].toInt().toChar()) {
                        '\n', '\r' -> {
                            val line = buffer.toString().trim()
                            if (line.isNotEmpty()) {
                                Log.d("BtPrinterMgr", "Scale RAW: '$line'")
                                parseWeightLine(line)
                            }
                            buffer.clear()
                        }
                        else -> buffer.append(ch)
                    }
                }
            } catch (e: Exception) {
                Log.d("BtPrinterMgr", "Scale reader thread exiting: ${e.message}")
            }
            // Reset the last weight once the reader stops
            lastWeightGrams = null
            lastWeightTimestampMs = 0L
        }, "ScaleReader")
        // Daemon, so a blocked read cannot keep the process alive.
        t.isDaemon = true
        t.start()
        scaleReaderThread = t

        Log.d("BtPrinterMgr", "Scale connection opened to $address")
        true
    } catch (e: Exception) {
        Log.e("BtPrinterMgr", "Scale connection failed: ${e.message}")
        disconnectScale()
        false
    }
}
