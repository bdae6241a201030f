package cl.teldarix.erp.velnevex

import android.util.Log

/** Sends raw bytes over the persistent SPP output stream. */
internal suspend fun BluetoothPrinterManager.sendSppBytes(bytes: ByteArray): Boolean {
    return try {
        // Returns false with no open SPP stream and leaves the state untouched.
        val out = persistentOut ?: return false
        out.write(bytes)
        out.flush()
        true
    } catch (e: Exception) {
        Log.e("BtPrinterMgr", "SPP sendBytes failed", e)
        // A failed write drops the whole connection, so it must be reopened before the next send.
        disconnect()
        false
    }
}
