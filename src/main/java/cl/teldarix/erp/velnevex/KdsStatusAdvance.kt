/*
 * Click action that moves an order one step along PENDIENTE, PREPARANDO, LISTO, ENTREGADO and
 * saves the change in the background. The next status goes through persistOrderStatus inside
 * scope. Its reply then either drops the order from kdsOrders or rewrites its entry, and
 * statusMessage shows the outcome, as in applyKdsOrderStatus.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KdsStatusAdvance(
    private val kdsOrder: KdsLocalOrder,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val statusMessage: MutableState<String?>,
    private val kdsOrders: MutableState<List<KdsLocalOrder>>,
    private val nowMs: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        val next = when (kdsOrder.status) {
            KdsOrderStatus.PENDIENTE -> KdsOrderStatus.PREPARANDO
            KdsOrderStatus.PREPARANDO -> KdsOrderStatus.LISTO
            // ENTREGADO is the last step: advancing it sends ENTREGADO again.
            KdsOrderStatus.LISTO, KdsOrderStatus.ENTREGADO -> KdsOrderStatus.ENTREGADO
        }
        // invoke returns at once, and the list changes only after the server call ends.
        scope.launch {
            // runCatching sends a thrown error to the onFailure branch below, so it does not
            // escape the launch.
            runCatching { persistOrderStatus(apiBaseUrl, bootstrap, kdsOrder.order, next.serverStatus) }
                .onSuccess { status ->
                    // A CANCELLED reply removes the order from the queue instead of updating it.
                    if (status == "CANCELLED") {
                        statusMessage.value = "Uber indicó que el pedido ya no está activo; se retiró de la cola."
                        kdsOrders.value = kdsOrders.value.filterNot { it.order.id == kdsOrder.order.id }
                    } else {
                        statusMessage.value = null
                        // Entries are matched by id in the latest list, so changes made while the
                        // call ran, such as priority, are kept.
                        kdsOrders.value = kdsOrders.value.map { current ->
                            if (current.order.id == kdsOrder.order.id) {
                                current.copy(
                                    status = next,
                                    startedAt = if (current.startedAt == 0L && next == KdsOrderStatus.PREPARANDO) nowMs.value else current.startedAt,
                                    statusSince = nowMs.value
                                )
                            } else {
                                current
                            }
                        }
                    }
                }
                .onFailure { error ->
                    statusMessage.value = error.message ?: "No se pudo actualizar el pedido."
                }
        }
    }
}
