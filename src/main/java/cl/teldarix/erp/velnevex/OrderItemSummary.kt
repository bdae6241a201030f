package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemSummary(
    val productName: String  = "",
    val quantity:    Double  = 0.0,
    val unitPriceCents:  Long    = 0L,
    val totalPriceCents: Long   = 0L,
    val optionSummary:   String  = "",
    val source:          String? = null,
    val refId:           String? = null,
    // Producto también vendido a granel.
    val isWeighted:      Boolean = false,
    // Con "WEIGHT" la línea es siempre a granel.
    val inventoryKind:   String  = "UNIT",
    // Unidades del producto.
    val unit:            String  = "unidad",
    val weightUnit:      String  = "kg",
) {
    /**
     * True when either flag is set, so a weighted product counts as granel even with the default
     * "UNIT" kind.
     */
    val isGranel: Boolean get() = isWeighted || inventoryKind == "WEIGHT"
}
