/*
 * Private wrapper that passes all its arguments unchanged to reloadPaymentTerminals, sharing its
 * loading, message and terminals state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun reloadPaymentTerminalsInSection(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    terminals: MutableState<List<ErpPaymentTerminal>>
) {
    reloadPaymentTerminals(apiBaseUrl, accessToken, businessId, loading, message, terminals)
}
