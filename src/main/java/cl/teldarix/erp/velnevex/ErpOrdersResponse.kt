package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Orders list together with its summary block.
 */
@Serializable
data class ErpOrdersResponse(
    val orders: List<OrderSummary> = emptyList(),
    val summary: OrdersSummaryBlock = OrdersSummaryBlock(),
)
