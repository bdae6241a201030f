package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun addTransbankTerminal(
    terminal: ErpPaymentTerminal,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // The new terminal is appended last, with priority set to the old size, so with three
    // terminals it gets 3.
    val list = terminals.value + terminal.copy(priority = terminals.value.size)
    persistPaymentTerminals(apiBaseUrl, accessToken, businessId, saving, message, terminals, list, "Terminal Transbank agregada. Integración nativa Android será sobre mposintegrado.aar.")
}
