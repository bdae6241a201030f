/*
 * Cancels an order in one of two ways. Marketplace orders are not sent to the server here. Instead
 * the order is stored in the pending state and the reason selection is cleared, so a later step
 * can cancel it. Other orders go through submitCancellation, which runs in a coroutine: it marks
 * the order as loading, sets the status to CANCELLED, shows a toast, refreshes the list on success
 * and finally clears the loading mark.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelOrderAction(
    private val isMarketplace: Boolean,
    private val order: OrderSummary,
    private val businessId: String?,
    private val pendingUberCancellationOrder: MutableState<OrderSummary?>,
    private val selectedUberCancellationReason: MutableState<UberCancellationReason?>,
    private val customUberCancellationReason: MutableState<String>,
    private val showUberCancellationReasons: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val onRefresh: () -> Unit,
    private val actionLoading: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only marketplace orders take this branch; the pending order and the reset reason fields
        // are all it changes.
        if (isMarketplace) {
            // Marketplace orders need a cancellation reason first; reset the reason picker state
            pendingUberCancellationOrder.value = order
            selectedUberCancellationReason.value = null
            customUberCancellationReason.value = ""
            showUberCancellationReasons.value = false
        } else {
            // When businessId is null a non-marketplace cancel does nothing at all and shows no
            // toast.
            if (businessId != null) {
                submitCancellation(
                    scope, toast, apiBaseUrl, bootstrap, onRefresh, actionLoading, order
                )
            }
        }
    }
}

/** Cancela el pedido en el ERP y refresca la lista; el pedido queda ocupado mientras tanto. */
internal fun submitCancellation(
    scope: CoroutineScope,
    toast: MutableState<String?>,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    onRefresh: () -> Unit,
    actionLoading: MutableState<String?>,
    order: OrderSummary,
) {
    scope.launch {
        actionLoading.value = order.id
        try {
            ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, order.id, OrderStatus.CANCELLED.apiValue)
            toast.value = "Pedido cancelado"
            onRefresh()
        } catch (e: Exception) {
            toast.value = "Error: ${e.message}"
        }
        // This runs after both success and failure because every exception is caught above, so the
        // loading mark does not stay set.
        actionLoading.value = null
    }
}
