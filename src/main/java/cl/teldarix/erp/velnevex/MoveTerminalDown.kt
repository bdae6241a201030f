/*
 * Moves one terminal a place later and persists the reordered copy.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun moveTerminalDown(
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
    // Needs index below lastIndex; [A,B,C] at index 1 becomes [A,C] then [A,C,B].
    next.add(index + 1, item)
    persistPaymentTerminals(apiBaseUrl, accessToken, businessId, saving, message, terminals, next, "Orden actualizado.")
}
