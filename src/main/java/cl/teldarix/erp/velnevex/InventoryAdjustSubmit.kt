/*
 * Sends one item's inventory adjustment, with the current note text, through ErpApi, then either
 * runs onSuccess or puts the failure message, or a fallback text, into errorMessage.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun submitInventoryAdjustment(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    siteId: String,
    item: InventoryItemSummary,
    adjustment: Long,
    note: MutableState<String>,
    onSuccess: () -> Unit,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        ErpApi.adjustInventory(
            apiBaseUrl,
            bootstrap.login.accessToken,
            siteId,
            item.id,
            adjustment,
            note.value,
        )
    }.onSuccess {
        onSuccess()
    }.onFailure { error ->
        errorMessage.value = error.message ?: "Error al ajustar"
    }
    // Runs after either outcome of the API call, so the loading flag is cleared on success and on
    // failure.
    loading.value = false
}
