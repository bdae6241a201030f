/*
 * Returns a click handler that lowers one item's selected quantity by one step, or removes it when
 * a full step would leave nothing.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun decreaseQuantityAction(
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    item: InventoryItemSummary,
    qty: Int
): () -> Unit {
    return decreaseQuantityAction@{
        // Granel items change by 50 per step, others by 1
        val step = if (item.isGranel) 50 else 1
        // Granel at 120 becomes 70; at exactly 50 it is removed.
        if (qty > step) {
            selectedItems.value = selectedItems.value.map { if (it.first.id == item.id) item to qty - step else it }
            return@decreaseQuantityAction
        }
        selectedItems.value = selectedItems.value.filter { it.first.id != item.id }
    }
}
