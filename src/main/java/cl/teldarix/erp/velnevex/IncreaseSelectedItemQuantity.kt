/*
 * Raises an item's selected quantity by one step (50 for bulk, 1 otherwise) from the captured qty,
 * so 3 becomes 4. Items not already listed stay absent.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private class IncreaseSelectedItemQuantity(
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    private val summary: InventoryItemSummary,
    private val qty: Int,
) : () -> Unit {
    override fun invoke() {
        val increment = if (summary.isGranel) 50 else 1
        selectedItems.value =
            selectedItems.value.map { (s, q) ->
                if (s.id == summary.id) summary to (qty + increment) else s to q
            }
    }
}
