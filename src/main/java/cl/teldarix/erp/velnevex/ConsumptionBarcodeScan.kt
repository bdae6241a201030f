package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Cancels any pending auto-process and, once the barcode has at least 4 characters, processes it after a short delay. */
internal fun consumptionBarcodeScan(
    scope: CoroutineScope,
    barcodeAutoJob: MutableState<Job?>,
    barcodeInput: MutableState<String>,
    inventory: List<InventoryItemSummary>,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    notFoundBarcode: MutableState<String>,
    showNotFoundDialog: MutableState<Boolean>,
) {
    // Every call cancels the pending job, so only the last input held for 200 ms gets processed.
    barcodeAutoJob.value?.cancel()
    // Trimmed input under 4 characters only cancels and schedules nothing.
    if (barcodeInput.value.trim().length >= 4) {
        barcodeAutoJob.value =
            scope.launch {
                delay(200)
                consumptionProcessBarcode(
                    inventory = inventory,
                    barcodeInput = barcodeInput,
                    selectedItems = selectedItems,
                    notFoundBarcode = notFoundBarcode,
                    showNotFoundDialog = showNotFoundDialog,
                )
            }
    }
}

/**
 * Adds the item whose barcode (or SKU) was read: one more unit, or 250 g more of a granel item.
 * An unknown code opens the not-found dialog. The field is cleared either way.
 */
internal fun consumptionProcessBarcode(
    inventory: List<InventoryItemSummary>,
    barcodeInput: MutableState<String>,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    notFoundBarcode: MutableState<String>,
    showNotFoundDialog: MutableState<Boolean>,
) {
    val code = barcodeInput.value.trim()
    barcodeInput.value = ""
    val item = inventory.firstOrNull { it.barcode == code || it.sku.equals(code, ignoreCase = true) }
    if (item == null) {
        notFoundBarcode.value = code
        showNotFoundDialog.value = true
        return
    }
    val step = if (item.isGranel) 250 else 1
    val idx = selectedItems.value.indexOfFirst { it.first.id == item.id }
    selectedItems.value = if (idx < 0) selectedItems.value + (item to step)
    else selectedItems.value.toMutableList().apply { set(idx, item to this[idx].second + step) }
}
