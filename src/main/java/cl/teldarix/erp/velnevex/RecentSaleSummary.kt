/*
 * Holds a serializable summary of one sale, with defaults for absent fields, and derives a barcode
 * and tax amount from its folio and cent totals.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecentSaleSummary(
    val id: String,
    val siteName: String = "Negocio",
    val customerName: String = "",
    val status: String = "",
    val source: String = "",
    val channel: String = "",
    val orderNumber: String = "",
    val saleDocumentId: String = "",
    val paymentMethod: String = "",
    @SerialName("attendedBy")
    val salespersonName: String = "",
    val itemCount: Int = 0,
    val totalCents: Long = 0,
    val createdAt: String? = null,
    val documentType: String = "",
    val folio: Long = 0,
    val subtotalCents: Long = 0,
    val items: List<SaleDetailItem> = emptyList()
) {
    /**
     * Empty when folio is zero or negative; e.g. documentType "factura" and folio 42 give
     * "PYMFAC000042", and a blank type falls back to BOL.
     */
    val saleBarcode: String
        get() = if (folio <= 0) {
            ""
        } else {
            "PYM" + documentType.take(3).uppercase().ifBlank { "BOL" } + folio.toString().padStart(6, '0')
        }

    /**
     * Tax in cents is the total minus the subtotal.
     */
    val taxCents: Long
        get() = totalCents - subtotalCents
}
