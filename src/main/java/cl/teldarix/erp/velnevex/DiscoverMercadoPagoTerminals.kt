/*
 * Asks the ERP backend for Mercado Pago Point terminals that match the entered token, store and
 * POS filters, then writes the list, a default selection and a status message into Compose state.
 * The loading flag is set for the whole call, so the UI can react while the call runs.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun discoverMercadoPagoTerminals(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    mpAccessToken: MutableState<String>,
    storeId: MutableState<String>,
    posId: MutableState<String>,
    terminals: MutableState<List<MercadoPagoPointTerminal>>,
    selectedTerminalId: MutableState<String?>
) {
    loading.value = true
    message.value = null
    try {
        // A POS id that is blank or not numeric becomes null through toIntOrNull, so "12a" is
        // passed as null rather than failing.
        terminals.value = ErpApi.discoverMercadoPagoPointTerminals(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            mpAccessToken = mpAccessToken.value.trim(),
            storeId = storeId.value.trim(),
            posId = posId.value.trim().toIntOrNull()
        )
        if (terminals.value.isNotEmpty()) {
            // The first terminal is preselected only when some are found, so an empty result
            // leaves the earlier selection as it was.
            selectedTerminalId.value = terminals.value.first().id
            message.value = "${terminals.value.size} terminal(es) detectado(s)."
        } else {
            message.value = "No se detectaron terminales para esos filtros."
        }
    } catch (e: Exception) {
        message.value = e.message ?: "No pudimos consultar terminales Mercado Pago."
    } finally {
        loading.value = false
    }
}
