/*
 * Lowers a prepared product's count under its "prep_" key in the shared quantity map by one.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class PreparedProductDecrementClick(
    private val p: PreparedProductSummary,
    private val qtyMap: MutableState<Map<String, Int>>,
) : () -> Unit {
    override fun invoke() {
        val cur = qtyMap.value["prep_${p.id}"] ?: 0
        // A count of 1 or less, or no entry, removes the key, so 1 becomes no entry rather than 0.
        qtyMap.value = if (cur <= 1) {
            qtyMap.value - "prep_${p.id}"
        } else {
            qtyMap.value + ("prep_${p.id}" to cur - 1)
        }
    }
}
