/*
 * Renders one prepared-product grid cell. It casts the item at the index and reads its count under
 * the "prep_" key in the shared quantity map. It hands that count to PreparedProductGridCard with
 * three handlers: select stores the product in preparedOptionsProduct, and increment and decrement
 * edit the quantity map. The scope parameter is not used.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PreparedProductItemContent(
    private val items: List<*>,
    private val qtyMap: MutableState<Map<String, Int>>,
    private val preparedOptionsProduct: MutableState<PreparedProductSummary?>,
) {
    @Composable
    public operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The item at every index passed here must be a PreparedProductSummary, or the cast throws
        // ClassCastException.
        val p = items[index] as PreparedProductSummary
        // If one map holds both kinds, the "prep_" prefix keeps these counts apart from the "inv_"
        // keys of inventory items; a missing key reads as 0.
        val qty = qtyMap.value["prep_${p.id}"] ?: 0
        // Click handlers are kept across recompositions as long as the product stays the same
        val onSelect = remember(p) { PreparedProductSelectClick(p, preparedOptionsProduct) }
        val onIncrement = remember(p) { PreparedProductIncrementClick(p, qtyMap) }
        val onDecrement = remember(p) { PreparedProductDecrementClick(p, qtyMap) }
        PreparedProductGridCard(
            p,
            qty,
            onSelect,
            onIncrement,
            onDecrement,
        )
    }
}
