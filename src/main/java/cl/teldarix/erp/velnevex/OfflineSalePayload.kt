/*
 * Holds one offline sale as a serializable record; any field missing from decoded input takes its
 * default.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Lines appear twice: linesJson keeps them as raw JSON text defaulting to an empty array, while
 * emitItems keeps typed items.
 */
@Serializable
data class OfflineSalePayload(
    val businessId: String = "",
    val documentType: String = "BOLETA",
    val boletaType: String = "AFECTA",
    val customerName: String = "",
    val customerRut: String = "",
    val paymentMethod: String = "EFECTIVO",
    val salespersonName: String = "",
    val taxRate: Double = 0.19,
    val linesJson: String = "[]",
    val clientSaleId: String = "",
    /** Items tipados para `emitSale`. */
    val emitItems: List<EmitSaleItemPayload> = emptyList(),
)
