/*
 * Sends an edited promotion to ErpApi.updatePromotion under its own id, first converting it to an
 * API payload with the inventory and prepared products lists. Only a successful call ends editing
 * and reloads.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun updatePromotionAndReload(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    updated: Promotion,
    inventory: List<InventoryItemSummary>,
    preparedProducts: List<PreparedProductSummary>,
    editingPromo: MutableState<Promotion?>,
    scope: CoroutineScope,
    onRefresh: () -> Unit,
) {
    // Exceptions from building the payload or from the request are caught, so on failure
    // editingPromo keeps its promotion and no reload happens.
    runCatching {
        ErpApi.updatePromotion(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            promotionId = updated.id,
            request = promotionToApiPayload(updated, inventory, preparedProducts),
        )
    }.onSuccess {
        // Setting editingPromo to null before the reload shows that no promotion is being edited
        // anymore.
        editingPromo.value = null
        reload(scope, onRefresh, apiBaseUrl, accessToken, businessId)
    }
}
