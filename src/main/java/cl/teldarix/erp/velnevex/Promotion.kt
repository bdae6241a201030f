/*
 * Defines a serializable promotion record and builds its short display label, picking the amount
 * field by promotion type and falling back to value when the type-specific field is not positive.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable
import cl.teldarix.erp.core.ui.format.formatCurrencyClp
import cl.teldarix.erp.core.ui.format.formatQty

/**
 * Every property has a default, so kotlinx.serialization accepts input that omits any of them, and
 * the no-argument constructor yields an empty PERCENTAGE promotion.
 */
@Serializable
data class Promotion(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val type: PromotionType = PromotionType.PERCENTAGE,
    val value: Double = 0.0,
    val percentOff: Double = 0.0,
    val discountBase: String = "SALE",
    val paymentMethodDiscounts: List<PromotionPaymentDiscountSummary> = emptyList(),
    val valueCents: Long = 0,
    val buyQty: Int = 0,
    val getQty: Int = 0,
    val bundleSize: Int = 0,
    val bundlePriceCents: Long = 0,
    val applicableProductIds: List<String> = emptyList(),
    val applicableProductNames: Map<String, String> = emptyMap(),
    val applicableCategory: String = "",
    val minQuantity: Int = 1,
    val maxUses: Int = 0,
    val currentUses: Int = 0,
    val isActive: Boolean = true,
    val startDate: String = "",
    val endDate: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val daysOfWeek: List<String> = emptyList(),
    val createdBy: String = ""
)

/** Short label of what the promotion takes off: "15% dto", "-$1.000", "2x1", "3 por $2.500". */
fun promoShortLabel(promo: Promotion): String = when (promo.type) {
    /**
     * A positive percentOff takes precedence over value.
     */
    PromotionType.PERCENTAGE -> "${formatQty(if (promo.percentOff > 0) promo.percentOff else promo.value)}% dto"
    /**
     * The fallback multiplies value by 100 and truncates toward zero, so 10.5 becomes 1050 cents.
     */
    PromotionType.FIXED -> "-" + formatCurrencyClp(if (promo.valueCents > 0) promo.valueCents else (promo.value * 100).toLong())
    /**
     * getQty comes first, so getQty 2 with buyQty 1 gives "2x1".
     */
    PromotionType.NX1 -> "${promo.getQty}x${promo.buyQty}"
    /**
     * There is no fallback here, so a bundlePriceCents of 0 is formatted as it is.
     */
    PromotionType.COMBO -> "${promo.bundleSize} por ${formatCurrencyClp(promo.bundlePriceCents)}"
}
