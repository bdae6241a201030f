/*
 * Lowers an item's selected quantity by one step, computed from the captured qty rather than the
 * list's value. Bulk items step by 50 and others by 1.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private class AdjustSelectedItemQuantity(
    private val summary: InventoryItemSummary,
    private val qty: Int,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
) : () -> Unit {
    override fun invoke() {
        // At or below one step the item is removed: bulk 50 drops out, while bulk 120 becomes 70.
        if (qty > (if (summary.isGranel) 50 else 1)) {
            val decrement = if (summary.isGranel) 50 else 1
            selectedItems.value =
                selectedItems.value.map { (s, q) ->
                    if (s.id == summary.id) summary to (qty - decrement) else s to q
                }
        } else {
            selectedItems.value = selectedItems.value.filterNot { it.first.id == summary.id }
        }
    }
}
