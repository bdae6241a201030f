/*
 * Sends one item's stock adjustment through ErpApi with the current note, and resets the saving
 * flag whether or not it succeeds.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun adjustStock(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    item: InventoryItemSummary,
    delta: Long,
    note: MutableState<String>,
    onAdjusted: () -> Unit,
    saving: MutableState<Boolean>,
) {
    runCatching {
        ErpApi.adjustInventory(apiBaseUrl, accessToken, businessId, item.id, delta, note.value)
    }.onSuccess {
        saving.value = false
        // Called only after a successful request.
        onAdjusted()
    }.onFailure {
        // The error is not reported here.
        saving.value = false
    }
}
