/*
 * Adds local status, station, channel, table and priority to an OrderSummary. A new order starts
 * PENDIENTE at COCINA, with both Long times at 0.
 */
package cl.teldarix.erp.velnevex

internal data class KdsLocalOrder(
    val order: OrderSummary,
    val status: KdsOrderStatus = KdsOrderStatus.PENDIENTE,
    val stationKey: String = "COCINA",
    val channel: String = "Local",
    val tableNumber: String = "",
    val startedAt: Long = 0L,
    val statusSince: Long = 0L,
    val priority: Boolean = false,
)
