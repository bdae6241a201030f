/*
 * Lowers an inventory item's count under its "inv_" key in the shared quantity map by one.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class InventoryItemDecrementClick(
    private val p: InventoryItemSummary,
    private val qtyMap: MutableState<Map<String, Int>>,
) : () -> Unit {
    override fun invoke() {
        val cur = qtyMap.value["inv_${p.id}"] ?: 0
        // A count of 1 or less, or no entry, removes the key, so 1 becomes no entry rather than 0.
        qtyMap.value = if (cur <= 1) {
            qtyMap.value - "inv_${p.id}"
        } else {
            qtyMap.value + ("inv_${p.id}" to cur - 1)
        }
    }
}
