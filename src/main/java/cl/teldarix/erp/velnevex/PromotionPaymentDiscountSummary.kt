/*
 * Describes a promotion's payment-method discount, and resolves a payment key to its display label
 * through a fixed list of options.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills any missing field with the FIXED type, zero amounts
 * or the default method.
 */
@Serializable
data class PromotionPaymentDiscountSummary(
    val method:      String = "",
    val type:        String = "FIXED",
    val valueCents:  Long   = 0L,
    val percentOff:  Double = 0.0,
)

/** Medios de pago que una promoción puede exigir: (key de pago, etiqueta). */
val PromotionPaymentMethodOptions: List<Pair<String, String>> =
    listOf("EFECTIVO", "TARJETA", "TRANSFERENCIA", "AMIPASS", "EDENRED", "PLUXEE").map { it to paymentKeyLabel(it) }

/**
 * Looks up the method key in PromotionPaymentMethodOptions. An unknown key is returned unchanged
 * as its own label.
 */
fun PromotionPaymentMethodLabel(discount: PromotionPaymentDiscountSummary): String =
    PromotionPaymentMethodOptions.firstOrNull { it.first == discount.method }?.second ?: discount.method
