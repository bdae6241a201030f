/*
 * Resends a table's prepared items to the kitchen. It cancels any earlier kitchen order, creates a
 * new pending one, then stores the new id on the table's order and asks the caller to refresh.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun createKdsOrder(
    order: TableOrder,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    tid: String,
    localTables: MutableState<List<CanvasTable>>,
    onRefresh: () -> Unit,
    tableOrders: MutableState<Map<String, TableOrder>>
) {
    // A failed cancel is swallowed by runCatching, and the new order is still created.
    order.kdsOrderId?.let { kdsId ->
        runCatching { ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, kdsId, "CANCELLED") }
    }
    // Only items whose source is "prepared" go to the kitchen. Other lines never reach the
    // request.
    val kdsItems = order.items.filter { it.source == "prepared" }.map { item ->
        OrderItemRequest(
            productName = item.name,
            quantity = item.quantity,
            unitPriceCents = item.priceCents,
            totalPriceCents = item.lineTotalCents,
            source = "prepared",
            refId = item.productId,
            optionalIngredientIndexes = item.optionalIngredientIndexes,
            extraIndexes = item.extraIndexes,
            optionSummary = item.optionSummary
        )
    }
    // If creation fails, tableOrders stays unchanged and onRefresh is not called. On success,
    // every key that groupIdsFor returns for this table is removed, and the order is stored under
    // tid alone.
    runCatching {
        val tableName = localTables.value.find { it.id == tid }?.name ?: ""
        ErpApi.createOrder(
            apiBaseUrl,
            bootstrap.login.accessToken,
            businessId ?: "",
            "Mesa $tableName",
            "",
            "",
            "Enviado a cocina",
            "PENDIENTE",
            kdsItems,
            tid
        )
    }.onSuccess { kdsOrder ->
        tableOrders.value = tableOrders.value.filterKeys { it !in groupIdsFor(localTables, tid) } +
            (tid to order.copy(kdsOrderId = kdsOrder.id, sentToKitchen = true))
        onRefresh()
    }
}
