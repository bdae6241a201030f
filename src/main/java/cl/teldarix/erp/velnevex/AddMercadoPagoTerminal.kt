package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun addMercadoPagoTerminal(
    terminal: ErpPaymentTerminal,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Priority is the list size before adding, so the first terminal added gets 0.
    val list = terminals.value + terminal.copy(priority = terminals.value.size)
    persistPaymentTerminals(apiBaseUrl, accessToken, businessId, saving, message, terminals, list, "Terminal Mercado Pago agregada.")
}
