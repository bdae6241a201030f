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
