/*
 * Click action that flips the priority flag of one order in the shared kdsOrders list, matched by
 * order id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class KdsPriorityToggle(
    private val kdsOrders: MutableState<List<KdsLocalOrder>>,
    private val kdsOrder: KdsLocalOrder,
) : () -> Unit {
    override fun invoke() {
        kdsOrders.value = kdsOrders.value.map { current ->
            if (current.order.id == kdsOrder.order.id) {
                // Copies the latest entry, so other fields changed meanwhile are kept.
                current.copy(priority = !current.priority)
            } else {
                current
            }
        }
    }
}
