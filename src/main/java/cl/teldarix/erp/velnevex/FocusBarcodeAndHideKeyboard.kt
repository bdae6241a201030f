package cl.teldarix.erp.velnevex

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/** Focuses the barcode field, then hides the software keyboard. */
internal suspend fun focusBarcodeAndHideKeyboard(
    barcodeFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    barcodeFocusRequester.requestFocus()
    // The short pause makes the hide run after the focus request has taken effect.
    delay(100)
    keyboardController?.hide()
}
