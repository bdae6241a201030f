package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun SendTableOrderToKds(
    order: TableOrder,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    zone: KdsZoneConfig,
    kdsTid: String,
    localTables: MutableState<List<CanvasTable>>,
    onRefresh: () -> Unit,
    tableOrders: MutableState<Map<String, TableOrder>>,
) {
    // Cancel the previous kitchen order before sending a new one; failures are ignored
    val oldId = order.kdsOrderId
    val oldCancelled = oldId != null &&
        runCatching { ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, oldId, "CANCELLED") }.isSuccess
    // Only "prepared" items reach the kitchen, and an empty list is still sent.
    val kdsItems = order.items.filter { it.source == "prepared" }.map {
        OrderItemRequest(it.name, it.quantity, it.priceCents, it.lineTotalCents, "prepared", it.productId,
            it.optionalIngredientIndexes, it.extraIndexes, it.optionSummary)
    }
    val result = runCatching {
        // An unknown kdsTid gives the title "Mesa " with no name.
        ErpApi.createOrder(
            apiBaseUrl, bootstrap.login.accessToken, businessId ?: "",
            "Mesa ${localTables.value.firstOrNull { it.id == kdsTid }?.name ?: ""}",
            "", "", "Enviado a cocina [${zone.name}]", "PENDIENTE", kdsItems, kdsTid
        )
    }
    // On failure onRefresh is skipped, and an order whose old ticket was cancelled drops its id
    // and shows as not sent, so it can be sent to the kitchen again.
    result.onFailure {
        if (oldCancelled) tableOrders.value = tableOrders.value + (kdsTid to order.copy(kdsOrderId = null, sentToKitchen = false))
    }
    result.onSuccess { created ->
        val cur = tableOrders.value.toMutableMap()
        cur[kdsTid] = order.copy(kdsOrderId = created.id, sentToKitchen = true)
        // A new map instance is assigned so that state observers see the change.
        tableOrders.value = cur
        onRefresh()
    }
}
