package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Foto de producto pendiente de subir: imageFile guarda la URI local de la foto; el resto
 * identifica el producto.
 */
@Serializable
data class OfflineImagePayload(
    val businessId: String = "",
    val imageFile: String = "",
    val itemId: String = "",
    val barcode: String = "",
    val sku: String = "",
    val name: String = "",
    val brand: String = "",
    val category: String = "",
)
