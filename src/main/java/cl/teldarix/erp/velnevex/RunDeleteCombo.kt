/*
 * Deletes one combo by its id. On success it shows a toast and reloads the combo list; on failure
 * it shows the exception message, or a fallback text, as an error toast.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun runDeleteCombo(
    apiBaseUrl: String, accessToken: String, businessId: String,
    target: ComboSummary, toast: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope, onRefresh: () -> Unit
) {
    // Unlike create and update, this function takes no saving flag to reset.
    runCatching {
        ErpApi.deleteCombo(
            apiBaseUrl = apiBaseUrl, accessToken = accessToken, businessId = businessId, comboId = target.id
        )
    }.onSuccess {
        toast.value = "Combo eliminado" to false
        reloadCombos(scope, onRefresh, apiBaseUrl, accessToken, businessId)
    }.onFailure { toast.value = (it.message ?: "Error al eliminar") to true }
}
