/*
 * Adding an inventory item sets its "inv_"-prefixed key in the shared quantity map to 1.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class InventoryItemAddClick(
    private val p: InventoryItemSummary,
    private val qtyMap: MutableState<Map<String, Int>>,
) : () -> Unit {
    override fun invoke() {
        // Any earlier count for this item is overwritten, not added to.
        qtyMap.value =
            qtyMap.value + ("inv_${p.id}" to 1)
    }
}
