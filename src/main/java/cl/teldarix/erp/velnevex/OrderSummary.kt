/*
 * Holds one order's header fields and line items as a serializable record, and derives a display
 * total that falls back to the summed item totals.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so kotlinx.serialization accepts input that omits them.
 */
@Serializable
data class OrderSummary(
    val id: String,
    val siteId: String = "",
    val siteName: String = "",
    val siteSlug: String = "",
    val templateKey: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val shippingAddress: String = "",
    val notes: String = "",
    val source: String = "",
    val channel: String = "",
    val orderNumber: String = "",
    val saleDocumentId: String = "",
    val paymentMethod: String = "",
    val attendedBy: String = "",
    val status: String = "",
    val subtotalCents: Long = 0,
    val totalCents: Long = 0,
    val createdAt: String? = null,
    val items: List<OrderItemSummary> = emptyList()
) {
    val displayTotalCents: Long
        get() {
            val itemsTotal = items.sumOf { it.totalPriceCents }
            // A positive stored total wins; totalCents 0 with items summing 1500 yields 1500, and
            // with no items yields 0.
            return if (totalCents > 0 || itemsTotal <= 0) totalCents else itemsTotal
        }
}
