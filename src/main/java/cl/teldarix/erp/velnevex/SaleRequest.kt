/*
 * Holds one sale's header fields and line items as a serializable value.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates any missing key.
 */
@Serializable
data class SaleRequest(
    val linkedBusinessId: String = "",
    val documentType: String = "BOLETA",
    val boletaType: String = "AFECTA",
    val customerName: String = "",
    val customerRut: String = "",
    val paymentMethod: String = "EFECTIVO",
    val attendedBy: String = "",
    val taxRate: Double = 0.19,
    val lines: List<SaleLine> = emptyList(),
    val clientSaleId: String = "",
    val saleCategory: String = "",
)
