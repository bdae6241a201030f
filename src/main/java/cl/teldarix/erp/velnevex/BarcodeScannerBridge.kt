package cl.teldarix.erp.velnevex

import android.util.Log
import android.view.KeyEvent

/**
 * Collects keystrokes from a keyboard-style barcode scanner and hands each
 * completed barcode (terminated by Enter) to the registered callback.
 */
object BarcodeScannerBridge {
    private const val TAG = "BarcodeScanner"

    // Callback invoked with each newly scanned barcode
    private var callback: ((String) -> Unit)? = null

    // Barcode accumulation buffer
    private val buffer = StringBuilder()

    // Barcodes already delivered; these are never delivered again.
    // Bounded list (last 50 scans).
    private val processed = mutableListOf<String>()

    fun setCallback(cb: ((String) -> Unit)?) {
        callback = cb
        // Clearing drops partial keystrokes so they never prefix the first barcode sent to the new
        // callback.
        buffer.clear()
    }

    /**
     * Returns true if the key was consumed.
     */
    fun onKeyDown(keyCode: Int, unicodeChar: Int): Boolean {
        // Printable character → accumulate
        if (unicodeChar in 32..126) {
            // Range 32..126 is printable ASCII.
            buffer.append(unicodeChar.toChar())
            Log.d(TAG, "Key: '${unicodeChar.toChar()}' buffer='$buffer'")
            return true
        }

        // Enter → barcode complete
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            val barcode = buffer.toString().trim()
            buffer.clear()

            // Enter with an empty buffer is still consumed but delivers nothing.
            if (barcode.isBlank()) return true

            // Already processed → never re-deliver
            if (processed.contains(barcode)) return true
            processed.add(barcode)
            // Oldest entry is dropped past 50, so a barcode can be delivered again after 50 other
            // distinct scans.
            if (processed.size > 50) {
                processed.removeAt(0)
            }

            Log.d(TAG, "Scanned: $barcode")
            callback?.invoke(barcode)
            return true
        }

        return false
    }
}
