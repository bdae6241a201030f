/*
 * Links a chosen Mercado Pago Point terminal. It can first switch the terminal to PDV mode through
 * the backend, then passes a new, locally built ErpPaymentTerminal to onSave. A failure in either
 * step goes to message and skips onSave, and loading is cleared in every case.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.random.Random
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal suspend fun linkMercadoPagoTerminal(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    selected: MercadoPagoPointTerminal,
    onSave: (ErpPaymentTerminal) -> Unit,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    setPdvMode: MutableState<Boolean>,
    mpAccessToken: MutableState<String>,
    label: MutableState<String>
) {
    loading.value = true
    message.value = null
    try {
        if (setPdvMode.value) {
            ErpApi.updateMercadoPagoTerminalMode(
                apiBaseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                mpAccessToken = mpAccessToken.value.trim(),
                terminalId = selected.id,
                operatingMode = "PDV"
            )
        }
        onSave(
            ErpPaymentTerminal(
                "pt-${Random.nextInt(100_000, 999_999)}",
                "mercadopago",
                label.value.trim().ifBlank { "Mercado Pago Point" },
                true,
                0,
                "LINKED",
                config = buildJsonObject {
                    put("connectionMode", JsonPrimitive("cloud_point_api"))
                    // The config keeps the trimmed Mercado Pago token with the terminal, store and
                    // POS ids, and posId is stored in its string form.
                    put("accessToken", JsonPrimitive(mpAccessToken.value.trim()))
                    put("terminalId", JsonPrimitive(selected.id))
                    put("storeId", JsonPrimitive(selected.storeId))
                    put("posId", JsonPrimitive(selected.posId.toString()))
                    put("externalPosId", JsonPrimitive(selected.externalPosId))
                    // Records PDV when the switch was just requested, and otherwise keeps
                    // selected's own operatingMode.
                    put("operatingMode", JsonPrimitive(if (setPdvMode.value) "PDV" else selected.operatingMode))
                }
            )
        )
    } catch (e: Exception) {
        message.value = e.message ?: "No pudimos vincular terminal Mercado Pago."
    } finally {
        loading.value = false
    }
}
