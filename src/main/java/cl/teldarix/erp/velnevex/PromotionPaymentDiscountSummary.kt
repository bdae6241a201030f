package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding, so absent keys fall back to a FIXED, zero
 * discount.
 */
@Serializable
data class PromotionPaymentDiscountSummary(
    val method:      String = "",
    val type:        String = "FIXED",
    val valueCents:  Long   = 0L,
    val percentOff:  Double = 0.0,
)
