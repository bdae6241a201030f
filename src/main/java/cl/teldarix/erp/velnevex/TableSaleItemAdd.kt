package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class TableSaleItemAdd(
    private val item: InventoryItemSummary,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>
) : () -> Unit {
    override fun invoke() {
        // Entries are matched by id, so adding an item already listed raises its quantity instead
        // of adding a second entry.
        val existing = selectedItems.value.firstOrNull { it.first.id == item.id }
        // Bulk items are added in steps of 50, others one at a time
        val addQty = if (item.isGranel) 50 else 1
        if (existing != null) {
            selectedItems.value = selectedItems.value.map {
                if (it.first.id == item.id) it.first to (it.second + addQty) else it
            }
        } else {
            selectedItems.value = selectedItems.value + (item to addQty)
        }
    }
}

/** One step less of a table sale line (50 g of a granel item, else one unit); the last step removes it. */
internal class TableSaleItemDecrease(
    private val item: InventoryItemSummary,
    private val qty: Int,
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>
) : () -> Unit {
    override fun invoke() {
        val step = if (item.isGranel) 50 else 1
        selectedItems.value = if (qty <= step) selectedItems.value.filterNot { it.first.id == item.id }
        else selectedItems.value.map { if (it.first.id == item.id) it.first to qty - step else it }
    }
}

/** One step more of a table sale line, by the same steps as [TableSaleItemAdd]. */
internal class TableSaleItemIncrease(
    private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    private val item: InventoryItemSummary,
    private val qty: Int
) : () -> Unit {
    override fun invoke() {
        val step = if (item.isGranel) 50 else 1
        selectedItems.value = selectedItems.value.map { if (it.first.id == item.id) it.first to qty + step else it }
    }
}
