package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Sends the status to the server, then updates the local queue. The first time an order reaches
 * PREPARANDO, startedAt is set.
 */
internal suspend fun applyKdsOrderStatus(
    kdsOrder: KdsLocalOrder,
    next: KdsOrderStatus,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    statusMessage: MutableState<String?>,
    kdsOrders: MutableState<List<KdsLocalOrder>>,
    now: Long
) {
    // If the server update fails, the local list stays as it was and only the error message is
    // shown.
    runCatching {
        persistOrderStatus(apiBaseUrl, bootstrap, kdsOrder.order, next.serverStatus)
    }.onSuccess { result ->
        // A CANCELLED reply removes the order from the queue instead of updating it.
        if (result == "CANCELLED") {
            statusMessage.value = "Uber indicó que el pedido ya no está activo; se retiró de la cola."
            kdsOrders.value = kdsOrders.value.filterNot { it.order.id == kdsOrder.order.id }
        } else {
            statusMessage.value = null
            kdsOrders.value = kdsOrders.value.map { current ->
                if (current.order.id == kdsOrder.order.id) {
                    // A startedAt of 0 means the order never started, so later status changes keep
                    // the first start time.
                    current.copy(
                        status = next,
                        startedAt = if (current.startedAt == 0L && next == KdsOrderStatus.PREPARANDO) now else current.startedAt,
                        statusSince = now
                    )
                } else {
                    current
                }
            }
        }
    }.onFailure { error ->
        statusMessage.value = error.message ?: "No se pudo actualizar el pedido."
    }
}

/**
 * Sends an order's new status: a marketplace order through its marketplace, which answers the status
 * it keeps (CANCELLED when it no longer holds the order); any other order is updated and keeps [status].
 */
internal suspend fun persistOrderStatus(apiBaseUrl: String, bootstrap: ErpBootstrap, order: OrderSummary, status: String): String {
    val token = bootstrap.login.accessToken
    if (isMarketplaceSource(order.source)) {
        return ErpApi.updateMarketplaceOrderStatus(apiBaseUrl, token, order.id, status)
    }
    ErpApi.updateOrderStatus(apiBaseUrl, token, order.id, status)
    return status
}
