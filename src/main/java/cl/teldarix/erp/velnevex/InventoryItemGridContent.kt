/*
 * Renders one inventory grid cell. It reads the item at the given index and looks up its count in
 * the shared quantity map under the "inv_" key. It passes that count to ProductGridCard with add,
 * increment and decrement handlers that edit the same map. The scope parameter is not used.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class InventoryItemGridContent(
    private val items: List<*>,
    private val apiBaseUrl: String,
    private val qtyMap: MutableState<Map<String, Int>>,
) {
    @Composable
    public operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The item at every index passed here must be an InventoryItemSummary, or the cast throws
        // ClassCastException.
        val p = items[index] as InventoryItemSummary
        // A missing key reads as 0.
        val qty = qtyMap.value["inv_${p.id}"] ?: 0
        // Click handlers are kept across recompositions as long as the item stays the same
        val onAdd = remember(p) { InventoryItemAddClick(p, qtyMap) }
        val onIncrement = remember(p) { InventoryItemIncrementClick(p, qtyMap) }
        val onDecrement = remember(p) { InventoryItemDecrementClick(p, qtyMap) }
        ProductGridCard(
            p,
            qty,
            apiBaseUrl,
            onAdd,
            onIncrement,
            onDecrement,
        )
    }
}
