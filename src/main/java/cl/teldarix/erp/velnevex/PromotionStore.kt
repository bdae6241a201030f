/*
 * Keeps the app's promotions in an in-memory observable list and works out per-item discounts from
 * them. reload parses the server response and passes it to syncFromApi, which replaces the whole
 * list, while add, update, delete and toggleActive edit it locally. promotionToApiPayload maps a
 * promotion back into the API shape. getForProduct picks the active promotions for an item, and
 * calculateDiscount turns one of them into an amount in cents that never exceeds the line total.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

object PromotionStore {

    /**
     * Compose state list, so screens that read it recompose when a sync or a local edit changes
     * it.
     */
    private val promotions = mutableStateListOf<Promotion>()

    /**
     * Returns a copy, so callers can't change the store through the result.
     */
    fun getAll(): List<Promotion> = promotions.toList()

    fun getActive(): List<Promotion> = promotions.filter { it.isActive }

    // Get applicable promotions for a specific product
    fun getForProduct(productId: String, category: String = ""): List<Promotion> {
        // && binds tighter than ||, so a promotion with neither product ids nor a category matches
        // every product. Otherwise it matches by id, or by a nonblank category compared ignoring
        // case.
        return getActive().filter { promo ->
            promo.applicableProductIds.isEmpty() && promo.applicableCategory.isEmpty()
                    || productId in promo.applicableProductIds
                    || (promo.applicableCategory.isNotBlank()
                        && promo.applicableCategory.equals(category, ignoreCase = true))
        }
    }

    fun syncFromApi(apiPromotions: List<PromotionSummary>) {
        // Clears first, so promotions missing from the response disappear and an empty input
        // empties the store.
        promotions.clear()
        // Unknown API types fall back to PERCENTAGE. Only the first category is kept, and NX1
        // promotions take buyQty as their minimum quantity.
        promotions.addAll(apiPromotions.map { api ->
            val promoType = when (api.type) {
                "PERCENT"    -> PromotionType.PERCENTAGE
                "FIXED"      -> PromotionType.FIXED
                "BUY_X_GET_Y" -> PromotionType.NX1
                "BUNDLE"     -> PromotionType.COMBO
                else         -> PromotionType.PERCENTAGE
            }
            // Keeps the API's product names by id so promotionToApiPayload can fall back to them.
            val productNames = api.applicableProducts.associate { it.id to it.name }
            Promotion(
                id                   = api.id,
                name                 = api.name,
                description          = api.description,
                type                 = promoType,
                value                = when (promoType) {
                    // value holds each type's main number: the percentage, the free quantity for
                    // NX1, or a price in units, e.g. 2500 cents becomes 25.0.
                    PromotionType.PERCENTAGE -> api.percentOff
                    PromotionType.NX1        -> api.getQty.toDouble()
                    // A positive bundle price wins; otherwise valueCents is used.
                    PromotionType.COMBO      -> (if (api.bundlePriceCents > 0) api.bundlePriceCents else api.valueCents) / 100.0
                    else                     -> api.valueCents / 100.0
                },
                percentOff           = api.percentOff,
                discountBase         = api.discountBase,
                paymentMethodDiscounts = api.paymentMethodDiscounts,
                valueCents           = api.valueCents,
                buyQty               = api.buyQty.coerceAtLeast(1),
                getQty               = api.getQty.coerceAtLeast(1),
                bundleSize           = api.bundleSize.coerceAtLeast(2),
                bundlePriceCents     = api.bundlePriceCents,
                applicableProductIds = api.applicableProducts.map { it.id },
                applicableProductNames = productNames,
                applicableCategory   = api.applicableCategories.firstOrNull() ?: "",
                minQuantity          = if (promoType == PromotionType.NX1) api.buyQty.coerceAtLeast(1) else 1,
                isActive             = api.isActive,
                startDate            = api.startDate,
                endDate              = api.endDate
            )
        })
    }

    // CRUD locales
    fun add(promo: Promotion) {
        // The incoming id is replaced with a timestamp-based id.
        promotions.add(promo.copy(id = "promo_${System.currentTimeMillis()}"))
    }

    fun update(promo: Promotion) {
        // With no match the list is left unchanged; only the first promotion with this id is
        // replaced.
        val idx = promotions.indexOfFirst { it.id == promo.id }
        if (idx >= 0) promotions[idx] = promo
    }

    fun delete(id: String) {
        // Removes every promotion with this id.
        promotions.removeAll { it.id == id }
    }

    fun toggleActive(id: String) {
        val idx = promotions.indexOfFirst { it.id == id }
        // Stores a copy with the flag flipped, which the state list records as a change.
        if (idx >= 0) promotions[idx] = promotions[idx].copy(isActive = !promotions[idx].isActive)
    }

    // Calculate discount for an item — paymentMethod filtra por método si la promo lo restringe
    fun calculateDiscount(
        promo: Promotion,
        unitPriceCents: Long,
        quantity: Int,
        costCents: Long = 0,
        paymentMethod: String? = null
    ): Long {
        // Below minQuantity there is no discount; for synced NX1 promotions this is buyQty.
        if (quantity < promo.minQuantity) return 0L

        // Si la promo tiene restricciones por método de pago, verificar aplicabilidad
        if (promo.paymentMethodDiscounts.isNotEmpty()) {
            // When any payment-method rules exist, they replace the type logic entirely, and a
            // method without a rule yields 0.
            val applicable = promo.paymentMethodDiscounts.firstOrNull { it.method == paymentMethod }
                ?: return 0L // no aplica con este método de pago
            // PERCENT takes a share of the unit price, e.g. 3 units at 1000 cents with 10 off
            // gives 300. Other types take valueCents per unit, and both are capped at the line
            // total.
            return when (applicable.type) {
                "PERCENT" -> minOf((quantity * unitPriceCents * applicable.percentOff / 100).toLong(), quantity * unitPriceCents)
                else      -> minOf(applicable.valueCents * quantity, quantity * unitPriceCents)
            }
        }

        return when (promo.type) {
            PromotionType.PERCENTAGE -> {
                // percentOff takes precedence; value is used when percentOff is zero or less.
                val effectivePct = if (promo.percentOff > 0) promo.percentOff else promo.value
                // The COST base takes the percentage of cost instead of price, but only when a
                // positive cost is given; the cap still uses price.
                val basePrice = if (promo.discountBase == "COST" && costCents > 0) costCents else unitPriceCents
                minOf((quantity * basePrice * effectivePct / 100).toLong(), quantity * unitPriceCents)
            }
            PromotionType.FIXED -> {
                // Prefers valueCents, otherwise converts value from units, truncating to whole
                // cents.
                val fixedAmount = if (promo.valueCents > 0) promo.valueCents else (promo.value * 100).toLong()
                minOf(fixedAmount * quantity, quantity * unitPriceCents)
            }
            PromotionType.NX1 -> {
                val bq = promo.buyQty.coerceAtLeast(1)
                // gq is the group size and is never below bq; each full group gives gq − bq free
                // units. E.g. bq 2 and gq 3 with 7 units at 1000 give 2 groups with 1 free each, a
                // discount of 2000.
                val gq = promo.getQty.coerceAtLeast(bq)
                // Fewer units than one group give no discount.
                if (quantity < gq) {
                    minOf(0L, quantity * unitPriceCents)
                } else {
                    val freeUnits = (gq - bq).coerceAtLeast(0)
                    val fullGroups = quantity / gq
                    minOf(fullGroups * freeUnits * unitPriceCents, quantity * unitPriceCents)
                }
            }
            PromotionType.COMBO -> {
                val bs = promo.bundleSize.coerceAtLeast(2)
                // Fewer units than one bundle give no discount.
                if (quantity < bs) 0L
                else {
                    // Only whole bundles are discounted and leftover units keep full price. E.g.
                    // size 3, 7 units at 1000 and a bundle price of 2500 give 2 bundles, so 6000 −
                    // 5000 = 1000.
                    val groups = quantity / bs
                    val normalPrice = groups * bs * unitPriceCents
                    // Like the sync, valueCents stands in for a missing bundle price.
                    val comboPrice  = groups * (promo.bundlePriceCents.takeIf { it > 0 } ?: promo.valueCents)
                    (normalPrice - comboPrice).coerceAtLeast(0L)
                }
            }
        }
    }
}

/**
 * The API body of a promotion, the inverse of [PromotionStore.syncFromApi]: the type by its API name and the
 * applicable products with the names the inventory and the prepared products give them.
 */
fun promotionToApiPayload(
    promo: Promotion,
    inventory: List<InventoryItemSummary>,
    preparedProducts: List<PreparedProductSummary>,
): JsonObject {
    // On an id in both lists the prepared product's name wins. Ids in neither fall back to the
    // names kept from the last sync, or to an empty name.
    val names = inventory.associate { it.id to it.name } + preparedProducts.associate { it.id to it.name }
    // valueCents and percentOff are sent as stored when positive. Otherwise FIXED sends value
    // rounded to cents, PERCENTAGE sends value, and other types send 0. A blank category becomes
    // an empty list.
    val summary = PromotionSummary(
        id = promo.id,
        name = promo.name,
        description = promo.description,
        type = when (promo.type) {
            PromotionType.PERCENTAGE -> "PERCENT"
            PromotionType.FIXED -> "FIXED"
            PromotionType.NX1 -> "BUY_X_GET_Y"
            PromotionType.COMBO -> "BUNDLE"
        },
        valueCents = promo.valueCents.takeIf { it > 0 } ?: if (promo.type == PromotionType.FIXED) Math.round(promo.value * 100) else 0L,
        percentOff = promo.percentOff.takeIf { it > 0 } ?: if (promo.type == PromotionType.PERCENTAGE) promo.value else 0.0,
        discountBase = promo.discountBase,
        paymentMethodDiscounts = promo.paymentMethodDiscounts,
        buyQty = promo.buyQty,
        getQty = promo.getQty,
        bundleSize = promo.bundleSize,
        bundlePriceCents = promo.bundlePriceCents,
        applicableProducts = promo.applicableProductIds.map { id ->
            ApplicableProduct(id, names[id] ?: promo.applicableProductNames[id].orEmpty())
        },
        applicableCategories = listOfNotNull(promo.applicableCategory.ifBlank { null }),
        startDate = promo.startDate,
        endDate = promo.endDate,
        isActive = promo.isActive,
    )
    // Encoded with the shared apiJson configuration.
    return apiJson.encodeToJsonElement(summary).jsonObject
}

/** Loads the business's promotions into [PromotionStore], then refreshes the bootstrap. */
fun reload(scope: CoroutineScope, onRefresh: () -> Unit, apiBaseUrl: String, accessToken: String, businessId: String) {
    // Runs on the given scope, and onRefresh is called afterwards whether or not fetching or
    // parsing failed.
    scope.launch {
        runCatching {
            // A response that isn't an object or lacks promotions becomes an empty list, which
            // still clears the store. A thrown error leaves the store as it was.
            val array = (apiJson.parseToJsonElement(fetchPromotions(apiBaseUrl, accessToken, businessId)) as? JsonObject)?.get("promotions")
            array?.let { apiJson.decodeFromJsonElement<List<PromotionSummary>>(it) }.orEmpty()
        }.onSuccess { PromotionStore.syncFromApi(it) }
        onRefresh()
    }
}
