package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun ResendTableOrderToKds(
    order: TableOrder,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    table: CanvasTable,
    kdsTid: String,
    onRefresh: () -> Unit,
    tableOrders: MutableState<Map<String, TableOrder>>,
) {
    // Cancel the previous kitchen order before sending a new one; failures are ignored
    val oldId = order.kdsOrderId
    val oldCancelled = oldId != null &&
        runCatching { ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, oldId, "CANCELLED") }.isSuccess
    // Only "prepared" items go to the kitchen, and the order is created even if none remain.
    val kdsItems = order.items.filter { it.source == "prepared" }.map {
        OrderItemRequest(it.name, it.quantity, it.priceCents, it.lineTotalCents, "prepared", it.productId,
            it.optionalIngredientIndexes, it.extraIndexes, it.optionSummary)
    }
    val result = runCatching {
        ErpApi.createOrder(apiBaseUrl, bootstrap.login.accessToken, businessId ?: "",
            "Mesa ${table.name}", "", "", "Enviado a cocina", "PENDIENTE", kdsItems, kdsTid)
    }
    // On failure no refresh runs, and an order whose old ticket was cancelled drops its id and
    // shows as not sent, so it can be sent to the kitchen again.
    result.onFailure {
        if (oldCancelled) tableOrders.value = tableOrders.value + (kdsTid to order.copy(kdsOrderId = null, sentToKitchen = false))
    }
    result.onSuccess { created ->
        val cur = tableOrders.value.toMutableMap()
        cur[kdsTid] = order.copy(kdsOrderId = created.id, sentToKitchen = true)
        // Replacing the whole map lets state observers notice the update.
        tableOrders.value = cur
        onRefresh()
    }
}
