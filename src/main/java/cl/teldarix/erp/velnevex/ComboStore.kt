package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateListOf

object ComboStore {
    private val combos = mutableStateListOf<ComboSummary>()

    val all: List<ComboSummary> get() = combos.toList()
    val active: List<ComboSummary> get() = combos.filter { it.isActive }

    /**
     * Replaces rather than merges, so an empty apiCombos leaves the store empty.
     */
    fun syncFromApi(apiCombos: List<ComboSummary>) {
        combos.clear()
        combos.addAll(apiCombos)
    }
}
