package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
        // The marketplace branch sends no request here; it only stores the pending order and
        // resets the reason picker so no earlier choice carries over.
        if (isMarketplace) {
            // Marketplace orders need a cancellation reason first; reset the reason picker state
            pendingUberCancellationOrder.value = order
            selectedUberCancellationReason.value = null
            customUberCancellationReason.value = ""
            showUberCancellationReasons.value = false
        } else {
            // Direct cancellation needs a business id; without one this is a no-op.
            if (businessId != null) {
                submitCancellation(
                    scope, toast, apiBaseUrl, bootstrap, onRefresh, actionLoading, order
                )
            }
        }
    }
}
