/*
 * Sends a new promotion to ErpApi.createPromotion, first converting it to an API payload with the
 * inventory and prepared products lists. Only a successful call closes the create dialog and
 * reloads.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun createPromotionAndReload(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    promo: Promotion,
    inventory: List<InventoryItemSummary>,
    preparedProducts: List<PreparedProductSummary>,
    showCreateDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    onRefresh: () -> Unit,
) {
    // Any exception from building the payload or from the request is caught here, so a failure
    // leaves the dialog open and skips the reload.
    runCatching {
        ErpApi.createPromotion(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            request = promotionToApiPayload(promo, inventory, preparedProducts),
        )
    }.onSuccess {
        showCreateDialog.value = false
        reload(scope, onRefresh, apiBaseUrl, accessToken, businessId)
    }
}
