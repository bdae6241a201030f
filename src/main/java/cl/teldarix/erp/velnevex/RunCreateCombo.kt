/*
 * Sends a combo draft to the create endpoint and reports the result through shared Compose state.
 * The toast pair carries a message and a Boolean that is true only for errors. On success the
 * create dialog closes and the list reloads.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun runCreateCombo(
    apiBaseUrl: String, accessToken: String, businessId: String,
    draft: ComboDraft, showCreateDialog: MutableState<Boolean>, toast: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope, onRefresh: () -> Unit, saving: MutableState<Boolean>
) {
    // An exception from the request goes to onFailure instead of escaping to the caller.
    runCatching {
        ErpApi.createCombo(
            apiBaseUrl = apiBaseUrl, accessToken = accessToken, businessId = businessId,
            name = draft.name, description = draft.description, comboType = draft.kind,
            priceCents = draft.priceCents, items = comboItemsToApi(draft.items), isActive = draft.isActive
        )
    }.onSuccess {
        showCreateDialog.value = false
        toast.value = "Combo creado" to false
        reloadCombos(scope, onRefresh, apiBaseUrl, accessToken, businessId)
    }.onFailure { toast.value = (it.message ?: "Error al crear combo") to true }
    // Runs after either branch, so the saving flag is cleared whether creation succeeded or
    // failed.
    saving.value = false
}
