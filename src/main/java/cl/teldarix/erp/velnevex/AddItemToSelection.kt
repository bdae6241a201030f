/*
 * Adds one step of an item to the shared selection list when invoked. Bulk ("isGranel") items step
 * by 50 and others by 1.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private class AddItemToSelection(
    private val summary: InventoryItemSummary,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
) : () -> Unit {
    override fun invoke() {
        val existing = selectedItems.value.find { it.first.id == summary.id }
        val increment = if (summary.isGranel) 50 else 1
        if (existing != null) {
            // A rebuilt list is assigned so the state gets a new value. For example, a bulk item
            // at 50 becomes 100, and a new one enters at 50.
            selectedItems.value =
                selectedItems.value.map { (s, q) ->
                    if (s.id == summary.id) s to (q + increment) else s to q
                }
        } else {
            selectedItems.value = selectedItems.value + (summary to increment)
        }
    }
}
