package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Price is whole cents; omitted esExento and unidadMedida decode to defaults.
 */
@Serializable
data class EmitSaleItemPayload(
    val nombre: String,
    val cantidad: Double,
    val precioUnitarioCents: Long,
    val esExento: Boolean = false,
    val unidadMedida: String = ""
)
