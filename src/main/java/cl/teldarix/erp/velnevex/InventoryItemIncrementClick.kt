/*
 * Raises an inventory item's count under its "inv_" key by one, treating a missing entry as 0, so
 * no entry becomes 1.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class InventoryItemIncrementClick(
    private val p: InventoryItemSummary,
    private val qtyMap: MutableState<Map<String, Int>>,
) : () -> Unit {
    override fun invoke() {
        qtyMap.value = qtyMap.value + ("inv_${p.id}" to (qtyMap.value["inv_${p.id}"] ?: 0) + 1)
    }
}
