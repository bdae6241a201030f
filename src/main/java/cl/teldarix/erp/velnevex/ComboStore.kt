/*
 * Holds the combo list the UI observes and refills it from the API. reloadCombos fetches and
 * decodes combos in a coroutine, replaces the list only on success, then calls onRefresh
 * regardless.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import androidx.compose.runtime.mutableStateListOf

object ComboStore {
    private val combos = mutableStateListOf<ComboSummary>()

    /**
     * Copies, so callers get a snapshot, not the live state list.
     */
    val all: List<ComboSummary> get() = combos.toList()
    val active: List<ComboSummary> get() = combos.filter { it.isActive }

    fun syncFromApi(apiCombos: List<ComboSummary>) {
        combos.clear()
        combos.addAll(apiCombos)
    }
}

/** Combo items as the API takes them. */
fun comboItemsToApi(items: List<ComboItemSummary>): JsonArray = apiJson.encodeToJsonElement(items).jsonArray

/** Loads the business's combos into [ComboStore], then refreshes the bootstrap. */
fun reloadCombos(scope: CoroutineScope, onRefresh: () -> Unit, apiBaseUrl: String, accessToken: String, businessId: String) {
    scope.launch {
        runCatching {
            val array = (apiJson.parseToJsonElement(getCombosBody(apiBaseUrl, accessToken, businessId)) as? JsonObject)?.get("combos")
            // A non-object body or missing combos key decodes to empty, clearing the store.
            array?.let { apiJson.decodeFromJsonElement<List<ComboSummary>>(it) }.orEmpty()
        }.onSuccess { ComboStore.syncFromApi(it) }
        // Runs even after a failed request or parse.
        onRefresh()
    }
}
