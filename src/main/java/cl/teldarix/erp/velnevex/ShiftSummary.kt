package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Resumen de un turno.
 */
@Serializable
data class ShiftSummary(
    val id: String = "",
    val salespersonId: String = "",
    val salespersonName: String = "",
    val startTime: String = "",
    val endTime: String? = null,
    val totalOrders: Int = 0,
    val totalSales: Long = 0,
    val salesCents: Long = 0,
    val startedAt: String = "",
    val endedAt: String? = null
)
