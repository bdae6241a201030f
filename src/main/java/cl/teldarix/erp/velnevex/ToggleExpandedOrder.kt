/*
 * Keeps one expanded order: tapping the expanded one collapses it, while tapping another replaces
 * it.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class ToggleExpandedOrder(
    private val order: OrderSummary,
    private val expandedOrderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedOrderId.value = if (expandedOrderId.value == order.id) null else order.id
    }
}
