package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the stock adjustment, sends the edited inventory item to the API, and updates the
// dialog state or queues the edit offline when the request fails.
private fun save(
    scope: CoroutineScope,
    adjDelegate: MutableState<String>,
    fixedStockDelegate: MutableState<String>,
    currentStockDelegate: MutableState<Double>,
    errorMsgDelegate: MutableState<String?>,
    savingDelegate: MutableState<Boolean>,
    successMsgDelegate: MutableState<String?>,
    nameDelegate: MutableState<String>,
    catDelegate: MutableState<String>,
    skuDelegate: MutableState<String>,
    barcodeDelegate: MutableState<String>,
    priceDelegate: MutableState<String>,
    costDelegate: MutableState<String>,
    minStockDelegate: MutableState<String>,
    unitDelegate: MutableState<String>,
    inventoryKindDelegate: MutableState<String>,
    isWeightedDelegate: MutableState<Boolean>,
    weightUnitDelegate: MutableState<String>,
    linkedIdDelegate: MutableState<String>,
    linkedQtyDelegate: MutableState<String>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    item: InventoryItemSummary,
    packagesDelegate: MutableState<List<PackagePresentation>>,
    onSaved: () -> Unit,
    adjNoteDelegate: MutableState<String>,
) {
    // A comma is accepted as the decimal separator, and a blank or unparsable adjustment counts as
    // 0.0, so saving without an adjustment keeps the base stock.
    val adjVal = adjDelegate.value.replace(',', '.').toDoubleOrNull() ?: 0.0
    // If no manual override → use cached stock
    val baseStock = fixedStockDelegate.value.replace(',', '.').toDoubleOrNull() ?: currentStockDelegate.value
    // For example, a fixed stock of "10,5" and an adjustment of "-2" give 8.5.
    val finalStock = baseStock + adjVal
    // This check runs before any state is touched, so a rejected adjustment leaves the saving flag
    // off and the dialog editable.
    if (finalStock < 0) { errorMsgDelegate.value = "El ajuste deja el stock en negativo. Revisa la cantidad."; return }
    savingDelegate.value = true
    errorMsgDelegate.value = null
    successMsgDelegate.value = null
    scope.launch {
        val catF = catDelegate.value
        val unitF = unitDelegate.value
        // Price and cost are whole units sent as cents, so "15" becomes "1500". syncLinkedStock
        // compares against the stock from before this save, because currentStockDelegate is only
        // updated after the request.
        val updates = mapOf<String, String>(
            "name" to nameDelegate.value,
            "category" to catF.ifBlank { "Otros" },
            "sku" to skuDelegate.value,
            "barcode" to barcodeDelegate.value,
            "priceCents" to (((priceDelegate.value.toLongOrNull() ?: 0L) * 100L).toString()),
            "costCents" to (((costDelegate.value.toLongOrNull() ?: 0L) * 100L).toString()),
            "minimumStock" to (minStockDelegate.value.toDoubleOrNull() ?: 0.0).toString(),
            "stock" to finalStock.toString(),
            "unit" to unitF.ifBlank { "unidad" },
            "inventoryKind" to inventoryKindDelegate.value,
            "isWeighted" to isWeightedDelegate.value.toString(),
            "weightUnit" to weightUnitDelegate.value,
            "linkedInventoryItemId" to linkedIdDelegate.value,
            "linkedItemQuantity" to (linkedQtyDelegate.value.replace(',', '.').toDoubleOrNull() ?: 1.0).toString(),
            "syncLinkedStock" to (linkedIdDelegate.value.isNotBlank() && finalStock != currentStockDelegate.value).toString(),
        )
        val result = runCatching {
            ErpApi.updateInventoryItem(apiBaseUrl, accessToken, businessId, item.id, updates, packagesDelegate.value)
        }
        result.onSuccess { _ ->
            savingDelegate.value = false
            // The fixed stock takes the saved value and the adjustment is cleared, so saving again
            // does not apply the same adjustment twice.
            currentStockDelegate.value = finalStock
            fixedStockDelegate.value = formatStockValue(finalStock)
            adjDelegate.value = ""
            adjNoteDelegate.value = ""
            successMsgDelegate.value = "Guardado correctamente"
            onSaved()
        }
        result.onFailure { e ->
            if (e.isOfflineFailure()) {
                // The same updates map is queued, and the local state then changes exactly as on
                // success.
                enqueueInventoryEdit(businessId, item.id, updates, "Edición de ${item.name} (offline)")
                savingDelegate.value = false
                currentStockDelegate.value = finalStock
                fixedStockDelegate.value = formatStockValue(finalStock)
                adjDelegate.value = ""
                adjNoteDelegate.value = ""
                successMsgDelegate.value = "Guardado localmente — se sincronizará al reconectar"
                onSaved()
            } else {
                // The adjustment and fields stay as they are, so the user can retry.
                savingDelegate.value = false
                errorMsgDelegate.value = e.message ?: "Error al guardar"
                println("[InventoryEdit] Save failed: ${e.message}")
            }
        }
    }
}
