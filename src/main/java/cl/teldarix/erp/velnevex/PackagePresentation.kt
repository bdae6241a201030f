package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** A selling unit of a product with its own quantity, barcode and price. */
@Serializable
data class PackagePresentation(
    val label: String = "",
    val quantity: Double = 1.0,
    val barcode: String = "",
    val priceCents: Long = 0L,
)
