package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Ajuste de stock (+/-) (entero sin decimales). */
@Serializable
data class OfflineStockAdjustPayload(
    val businessId: String = "",
    val itemId: String = "",
    val quantityDelta: Long = 0L,
    val note: String = "",
    val clientOpId: String = "",
)
