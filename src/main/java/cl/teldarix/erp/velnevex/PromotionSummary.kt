/*
 * Holds one promotion's discount settings, eligible products and categories, date window and usage
 * counters as a single serializable value.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional when
 * decoding; for example, input with no "type" key decodes with type "PERCENT".
 */
@Serializable
data class PromotionSummary(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val type: String = "PERCENT",
    val valueCents: Long = 0,
    val percentOff: Double = 0.0,
    val discountBase: String = "SALE",
    val paymentMethodDiscounts: List<PromotionPaymentDiscountSummary> = emptyList(),
    val buyQty: Int = 0,
    val getQty: Int = 0,
    val bundleSize: Int = 0,
    val bundlePriceCents: Long = 0,
    val minPurchaseCents: Long = 0,
    val applicableProducts: List<ApplicableProduct> = emptyList(),
    val applicableCategories: List<String> = emptyList(),
    val startDate: String = "",
    val endDate: String = "",
    val isActive: Boolean = true,
    val maxUses: Int = 0,
    val usedCount: Int = 0
)
