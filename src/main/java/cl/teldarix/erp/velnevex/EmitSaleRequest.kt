/*
 * Carries the data for a sale-emission request, deserializable with kotlinx.serialization; every
 * field but documentType has a default.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Decoding input without documentType fails, since it alone lacks a default.
 */
@Serializable
data class EmitSaleRequest(
    val saleId: String = "",
    val documentType: String,
    val boletaType: String = "AFECTA",
    val ambiente: String = "certificacion",
    val customerName: String = "",
    val customerRut: String = "",
    val referencia: String = "",
    val paymentMethod: String = "",
    val items: List<EmitSaleItemPayload> = emptyList()
)
