/*
 * Saves an edited draft over the combo whose id is draft.id, with the same request fields as
 * creation. On success the editing target is cleared, a toast is shown and the list reloads. On
 * failure the exception message, or a fallback text, becomes an error toast.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun runUpdateCombo(
    apiBaseUrl: String, accessToken: String, businessId: String,
    draft: ComboDraft, editingCombo: MutableState<ComboSummary?>, toast: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope, onRefresh: () -> Unit, saving: MutableState<Boolean>
) {
    runCatching {
        ErpApi.updateCombo(
            apiBaseUrl = apiBaseUrl, accessToken = accessToken, businessId = businessId, comboId = draft.id,
            name = draft.name, description = draft.description, comboType = draft.kind,
            priceCents = draft.priceCents, items = comboItemsToApi(draft.items), isActive = draft.isActive
        )
    }.onSuccess {
        editingCombo.value = null
        toast.value = "Combo actualizado" to false
        reloadCombos(scope, onRefresh, apiBaseUrl, accessToken, businessId)
    }.onFailure { toast.value = (it.message ?: "Error al actualizar combo") to true }
    // Cleared after both outcomes, as in the create flow.
    saving.value = false
}
