package cl.teldarix.erp.velnevex

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Helper for Enter key detection with physical keyboards.
 */
internal class SecondEnterKeySubmitHandler(
    private val submitLogin: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * A true result consumes the event; any key other than Enter returns false and reaches the
     * focused field unchanged.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val isEnterKey =
            event.key == Key.Enter || event.key == Key.NumPadEnter
        if (!isEnterKey) return false
        // Enter is consumed on both down and up; submission happens only on key up.
        if (event.type == KeyEventType.KeyUp) {
            submitLogin()
        }
        return true
    }
}
