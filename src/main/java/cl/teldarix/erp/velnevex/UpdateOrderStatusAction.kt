/*
 * Moves an order forward by one status and sends the new status in a coroutine. Marketplace orders
 * use the marketplace endpoint and regular orders use the plain endpoint. While the request runs
 * the order is marked as loading. The result is reported in a toast, and the list refreshes on
 * success.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateOrderStatusAction(
    private val order: OrderSummary,
    private val isMarketplace: Boolean,
    private val businessId: String?,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val onRefresh: () -> Unit,
    private val actionLoading: MutableState<String?>,
    private val toast: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val current = OrderStatus.fromApi(order.status)
        // Marketplace orders skip the PAID step
        val next = when (current) {
            OrderStatus.PENDING -> if (isMarketplace) OrderStatus.IN_PROGRESS else OrderStatus.PAID
            OrderStatus.PAID -> OrderStatus.IN_PROGRESS
            OrderStatus.IN_PROGRESS -> OrderStatus.READY
            OrderStatus.READY -> OrderStatus.FULFILLED
            else -> null
        }
        // With no next status, or a null businessId, no request is sent and no toast is shown.
        if (next != null && businessId != null) {
            scope.launch {
                actionLoading.value = order.id
                try {
                    val token = bootstrap.login.accessToken
                    if (isMarketplace) {
                        val response = ErpApi.updateMarketplaceOrderStatus(apiBaseUrl, token, order.id, next.apiValue)
                        // A "CANCELLED" reply from the marketplace endpoint still counts as
                        // success, so the refresh below runs.
                        toast.value = if (response == "CANCELLED") {
                            "Uber indicó que el pedido ya no está activo; se retiró de la cola."
                        } else {
                            "Uber → ${next.label}"
                        }
                    } else {
                        ErpApi.updateOrderStatus(apiBaseUrl, token, order.id, next.apiValue)
                        toast.value = "Pedido → ${next.label}"
                    }
                    onRefresh()
                } catch (e: Exception) {
                    toast.value = "Error: ${e.message}"
                }
                // The loading mark is cleared after both success and a caught error.
                actionLoading.value = null
            }
        }
    }
}
