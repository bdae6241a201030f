/*
 * Unit checks of the sale arithmetic and of the shared promotion store, with no screen or server
 * involved. Amounts are in cents throughout. The bundle test fills PromotionStore through
 * syncFromApi and empties it again before it ends, so later tests start with no promotions.
 */
package cl.teldarix.erp.velnevex

import org.junit.Assert.assertEquals
import org.junit.Test

class SaleRulesTest {
    @Test
    fun lineTotalsWeighGranelInGramsAndUseWholesaleFromItsQuantity() {
        val cheese = InventoryItemSummary(id = "q", priceCents = 990000, isWeighted = true)
        // Weighted items are priced per kilogram and sold in grams: 990000 × 1500 / 1000 =
        // 1485000.
        assertEquals(1485000L, lineTotalCents(cheese, 1500))
        val beer = InventoryItemSummary(id = "b", priceCents = 290000, wholesalePriceCents = 250000, wholesaleMinQty = 6)
        assertEquals(290000L * 5, lineTotalCents(beer, 5))
        // Wholesale starts at wholesaleMinQty: five units stay at 290000 each, and six drop to
        // 250000 each.
        assertEquals(250000L * 6, lineTotalCents(beer, 6))
        // The sale line carries kilograms, so 1500 g becomes 1.5.
        assertEquals(1.5, inventorySaleLineMap(cheese, 1500)["quantity"])
    }

    @Test
    fun theDocumentAddsUpToTheChargedTotalThroughItsLastItem() {
        val items = listOf(EmitSaleItemPayload("Pizza", 1.0, 999000), EmitSaleItemPayload("Coca-Cola", 2.0, 250000))
        // The items add up to 999000 + 2 × 250000 = 1499000. The charged 1299000 leaves 300000 for
        // the last line's two units, so 150000 each.
        val emitted = absorbRoundingIntoLastEmitItem(items, 1299000)
        assertEquals(999000L, emitted[0].precioUnitarioCents)
        assertEquals(150000L, emitted[1].precioUnitarioCents)
        // When the items already match the charged total, the list comes back unchanged.
        assertEquals(items, absorbRoundingIntoLastEmitItem(items, 1499000))
        // Here 990000 / 1.2 = 825000.
        assertEquals(825000L, dteUnitPriceCents(1.2, 990000))
    }

    @Test
    fun aPromotionForAPaymentMethodOnlyDiscountsWithThatMethod() {
        val promo = Promotion(id = "p", paymentMethodDiscounts = listOf(PromotionPaymentDiscountSummary("TARJETA", "PERCENT", percentOff = 10.0)))
        // Ten percent of 250000 × 2 = 500000 is 50000, granted only when the payment method is the
        // promotion's.
        assertEquals(0L, PromotionStore.calculateDiscount(promo, 250000, 2, paymentMethod = "EFECTIVO"))
        assertEquals(50000L, PromotionStore.calculateDiscount(promo, 250000, 2, paymentMethod = "TARJETA"))
        assertEquals("Tarjeta", PromotionPaymentMethodLabel(promo.paymentMethodDiscounts[0]))
        assertEquals("20% dto", promoShortLabel(Promotion(percentOff = 20.0)))
    }

    @Test
    fun aBundleSyncedWithoutABundlePriceSellsAtItsValue() {
        // With no bundle price given, the sync takes valueCents, 250000, as the price of
        // bundleSize units.
        PromotionStore.syncFromApi(listOf(PromotionSummary(id = "b", type = "BUNDLE", valueCents = 250000, bundleSize = 3)))
        // Three at $1.000 for $2.500, the fourth at full price.
        assertEquals(50000L, PromotionStore.calculateDiscount(PromotionStore.getAll().single(), 100000, 4))
        // PromotionStore is shared, so emptying it keeps this bundle out of other tests.
        PromotionStore.syncFromApi(emptyList())
    }
}
