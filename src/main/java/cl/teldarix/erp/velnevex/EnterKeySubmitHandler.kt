package cl.teldarix.erp.velnevex

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Helper for Enter key detection with physical keyboards.
 * Uses Key.NumPadEnter for numeric keyboards.
 */
internal class EnterKeySubmitHandler(
    private val submitLogin: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Returning true marks the event as handled so it stops propagating; false lets other handlers
     * and the text field receive it.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val isEnterKey =
            event.key == Key.Enter || event.key == Key.NumPadEnter
        // Both the main and numeric-keypad Enter keys submit.
        if (!isEnterKey) return false
        // Enter is consumed on both down and up; submission happens only on key up.
        if (event.type == KeyEventType.KeyUp) {
            submitLogin()
        }
        return true
    }
}
