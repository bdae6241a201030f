/*
 * Click action that toggles which order is expanded: tapping the open order closes it, and tapping
 * another order opens that one.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class KdsOrderExpandToggle(
    private val kdsOrder: KdsLocalOrder,
    private val expandedOrderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedOrderId.value = if (expandedOrderId.value == kdsOrder.order.id) null else kdsOrder.order.id
    }
}
