/*
 * Moves one terminal a place earlier and persists the reordered copy through
 * persistPaymentTerminals.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun moveTerminalUp(
    index: Int,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
) {
    val next = terminals.value.toMutableList()
    val item = next.removeAt(index)
    // Needs index of at least 1; [A,B,C] at index 2 becomes [A,B] then [A,C,B].
    next.add(index - 1, item)
    persistPaymentTerminals(apiBaseUrl, accessToken, businessId, saving, message, terminals, next, "Orden actualizado.")
}
