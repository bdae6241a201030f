/*
 * Builds a sale request map from the selected items, total, payment method, customer fields and
 * document type. It then waits and calls onSaleComplete.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun submitSale(
    site: SiteSummary,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    total: Long,
    selectedPaymentMethod: MutableState<String>,
    customerName: MutableState<String>,
    customerRut: MutableState<String>,
    documentType: MutableState<String>,
    onSaleComplete: () -> Unit,
) {
    // Each line item carries its id, its quantity and its unit price in cents.
    val items =
        selectedItems.value.map { (item, qty) ->
            mapOf(
                "inventoryItemId" to item.id,
                "quantity" to qty,
                "unitPriceCents" to item.priceCents,
            )
        }
    val reqBody =
        buildMap<String, Any?> {
            put("siteId", site.stableId)
            put("items", items)
            put("paymentMethod", selectedPaymentMethod.value)
            put("totalCents", total)
            // Blank customer fields are left out of the map entirely rather than stored as blank
            // strings.
            if (customerName.value.isNotBlank()) put("customerName", customerName.value)
            if (customerRut.value.isNotBlank()) put("customerRut", customerRut.value)
            // Only the exact value "FACTURA" maps to "INVOICE", and any other value becomes
            // "RECEIPT".
            put("documentType", if (documentType.value == "FACTURA") "INVOICE" else "RECEIPT")
        }
    // MOCK IMPLEMENTATION FOR FUNCTION
    delay(800)
    onSaleComplete()
}
