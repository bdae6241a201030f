package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.sendTableOrderToKitchen(
    order: TableOrder,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    rootTid: String,
    kdsZones: MutableState<List<KdsZoneConfig>>,
    localTables: MutableState<List<CanvasTable>>,
    tableOrders: MutableState<Map<String, TableOrder>>,
    onRefresh: () -> Unit,
) {
    // 1. Si ya hay un pedido de KDS para esta mesa, lo cancelamos primero
    val existingKdsId = order.kdsOrderId
    if (existingKdsId != null) {
        // A failed cancel is swallowed, so the new kitchen order is still created even though the
        // old one may remain open.
        runCatching {
            ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, existingKdsId, "CANCELLED")
        }
    }

    // 2. Crear el nuevo pedido con SOLO los items que son de la COCINA (source == "prepared")
    val kdsItems = order.items
        .filter { it.source == "prepared" }
        .map { OrderItemRequest(it.name, it.quantity, it.priceCents, it.lineTotalCents, "prepared", it.productId, it.optionalIngredientIndexes, it.extraIndexes, it.optionSummary) }

    // First configured zone is used for the note tag
    val primaryZone = kdsZones.value.firstOrNull()?.name

    // If creation fails, tableOrders is left unchanged and onRefresh is not called.
    runCatching {
        // If no table matches rootTid, the label is "Mesa " with an empty name.
        val tableLabel = "Mesa ${localTables.value.find { it.id == rootTid }?.name.orEmpty()}"
        ErpApi.createOrder(
            apiBaseUrl, bootstrap.login.accessToken,
            businessId.orEmpty(),
            tableLabel, "", "",
            if (primaryZone != null) "Enviado a cocina [$primaryZone]" else "Enviado a cocina",
            "PENDIENTE", kdsItems, rootTid,
        )
    }.onSuccess { kdsOrder ->
            val ids = groupIdsFor(localTables, rootTid)
            // Every id in the group loses its entry, and the sent order is stored only under
            // rootTid.
            tableOrders.value = tableOrders.value.filterKeys { key -> key !in ids } + (
                rootTid to order.copy(kdsOrderId = kdsOrder.id, sentToKitchen = true)
            )
            onRefresh()
        }
}
