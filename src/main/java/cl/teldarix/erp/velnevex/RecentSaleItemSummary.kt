package cl.teldarix.erp.velnevex

/**
 * Una línea de una venta reciente con un id propio, para elegirla (nota de crédito): el id de la
 * venta y la posición de la línea.
 */
data class RecentSaleItemSummary(
    val id: String,
    val productName: String,
    val quantity: Double,
    val unitPriceCents: Long,
    val totalPriceCents: Long,
)
