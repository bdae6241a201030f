/*
 * Sets the enabled flag of the terminal with a matching id to the checked value. It then persists
 * the full updated list through persistPaymentTerminals.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateTerminalStatus(
    terminals: MutableState<List<ErpPaymentTerminal>>,
    terminal: ErpPaymentTerminal,
    checked: Boolean,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // map builds a new list, so terminals.value itself is not changed here.
    val updated = terminals.value.map { item ->
        if (item.id == terminal.id) item.copy(enabled = checked) else item
    }
    persistPaymentTerminals(
        apiBaseUrl,
        accessToken,
        businessId,
        saving,
        message,
        terminals,
        updated,
        "Estado de terminal actualizado.",
    )
}
