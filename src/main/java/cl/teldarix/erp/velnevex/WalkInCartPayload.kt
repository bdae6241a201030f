package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Carrito de mostrador guardado entre sesiones: las líneas de inventario, preparados y combos. */
@Serializable
data class WalkInCartPayload(
    val inventory: List<CartEntryInv> = emptyList(),
    val products: List<CartEntryProd> = emptyList(),
    val combos: List<CartEntryCombo> = emptyList(),
)
