/*
 * Checks two catalog rules as plain calls without the app running: stock counted in whole packs,
 * and the API body a promotion becomes.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class CatalogRulesTest {
    @Test
    fun aPackHasTheWholePacksItsBaseStockFills() {
        // 50 base units fill four packs of 12, since 50/12 = 4.17 and the remainder is dropped. A
        // pack size of 0 yields 0 instead of a division by zero.
        assertEquals(4.0, packDerivedStock(50.0, 12.0), 0.0)
        assertEquals(0.0, packDerivedStock(50.0, 0.0), 0.0)
    }

    @Test
    fun aPromotionGoesToTheApiWithItsTypeNameAndItsProductsNamed() {
        val promo = Promotion(id = "p", name = "2x1 medialunas", type = PromotionType.NX1, buyQty = 1, getQty = 2, applicableProductIds = listOf("inv-3", "prd-1"))
        val body = promotionToApiPayload(promo, listOf(InventoryItemSummary(id = "inv-3", name = "Medialuna")), listOf(PreparedProductSummary(id = "prd-1", name = "Cappuccino")))
        // NX1 goes out under the API type BUY_X_GET_Y, and product ids are resolved to names from
        // both the inventory and the prepared lists.
        assertEquals("BUY_X_GET_Y", body["type"]!!.jsonPrimitive.content)
        assertEquals(listOf("Medialuna", "Cappuccino"), body["applicableProducts"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content })
        val fixed = promotionToApiPayload(Promotion(type = PromotionType.FIXED, value = 500.0), emptyList(), emptyList())
        // A FIXED value of 500.0 is sent in cents: 500 × 100 = 50000.
        assertEquals("50000", fixed["valueCents"]!!.jsonPrimitive.content)
    }
}
