package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private class TableSaleItemAdd(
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
