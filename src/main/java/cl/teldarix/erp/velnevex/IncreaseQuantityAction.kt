/*
 * Returns a click handler that raises one item's selected quantity by one step.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun increaseQuantityAction(
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    item: InventoryItemSummary,
    qty: Int
): () -> Unit {
    return {
        // Granel items change by 50 per step, others by 1
        val step = if (item.isGranel) 50 else 1
        // Only entries matching item.id change; an item not yet selected is not added.
        selectedItems.value = selectedItems.value.map {
            if (it.first.id == item.id) item to qty + step else it
        }
    }
}
