/*
 * Maps a Compose key event to its printable ASCII code, or 0 otherwise.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.input.key.KeyEvent

fun extractCharFromKeyEvent(event: KeyEvent): Int {
    // Events with no Android native key event return 0.
    val keyEvent = event.nativeKeyEvent as? android.view.KeyEvent ?: return 0
    val unicode = keyEvent.unicodeChar
    // Only printable ASCII characters are accepted
    return if (unicode in 32..126) unicode else 0
}
