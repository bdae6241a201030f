/*
 * Cancels a recent sale by setting its order status to CANCELLED. Either way, it clears the
 * loading flag and the selected target first, then reports the outcome and refreshes only on
 * success.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun voidSale(
    summary: RecentSaleSummary,
    reason: String,
    onRefresh: () -> Unit,
    apiBaseUrl: String,
    accessToken: String,
    loadingState: MutableState<Boolean>,
    targetState: MutableState<RecentSaleSummary?>,
    resultState: MutableState<String>
) {
    val result = runCatching {
        ErpApi.updateOrderStatus(
            apiBaseUrl,
            accessToken,
            summary.id,
            "CANCELLED"
        )
    }
    loadingState.value = false
    targetState.value = null
    result
        .onSuccess {
            // Only the id's last six characters are shown, so an id ending in a1b2c3 reads Venta
            // #a1b2c3 anulada.
            resultState.value = "Venta #${summary.id.takeLast(6)} anulada" +
                if (reason.isNotBlank()) " · $reason" else ""
            onRefresh()
        }
        .onFailure { error ->
            resultState.value = "Error al anular: ${error.message ?: "intenta de nuevo"}"
        }
}
