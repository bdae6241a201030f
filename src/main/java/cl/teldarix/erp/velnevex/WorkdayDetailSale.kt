/*
 * Holds one sale record as plain serializable data, with money amounts kept as whole Long cents
 * rather than fractional values.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any key, and a missing
 * createdAt becomes null.
 */
@Serializable
data class WorkdayDetailSale(
    val id: String = "",
    val saleDocumentId: String = "",
    val documentType: String = "",
    val folio: Long = 0,
    val customerName: String = "",
    val paymentMethod: String = "",
    val attendedBy: String = "",
    val status: String = "",
    val totalCents: Long = 0,
    val netCents: Long = 0,
    val taxCents: Long = 0,
    val itemCount: Int = 0,
    val createdAt: String? = null,
)
