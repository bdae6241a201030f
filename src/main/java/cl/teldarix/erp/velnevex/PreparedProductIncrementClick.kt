/*
 * Raises a prepared product's count under its "prep_" key by one, treating a missing entry as 0,
 * so no entry becomes 1.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class PreparedProductIncrementClick(
    private val p: PreparedProductSummary,
    private val qtyMap: MutableState<Map<String, Int>>,
) : () -> Unit {
    override fun invoke() {
        qtyMap.value = qtyMap.value + ("prep_${p.id}" to (qtyMap.value["prep_${p.id}"] ?: 0) + 1)
    }
}
