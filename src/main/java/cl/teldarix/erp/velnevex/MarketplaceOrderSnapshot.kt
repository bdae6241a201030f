package cl.teldarix.erp.velnevex

/** Snapshot de la lista de pedidos recibida para un negocio. */
data class MarketplaceOrderSnapshot(
    val businessId: String,
    val orders: List<OrderSummary>,
)
