package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Applica rettifica stock (positiva o negativa). */
private fun applyAdjust(
    scope: CoroutineScope,
    adjInput: MutableState<String>,
    adjSaving: MutableState<Boolean>,
    adjErr: MutableState<String?>,
    adjMsg: MutableState<String?>,
    apiUrl: String,
    token: String,
    businessId: String,
    item: InventoryItemSummary,
    adjNote: MutableState<String>,
    onSaved: () -> Unit,
    currentStock: MutableState<Double>,
    fixedStockText: MutableState<String>,
) {
    // Non-numeric or zero input does nothing.
    val delta = adjInput.value.toDoubleOrNull() ?: return
    if (delta == 0.0) return
    // Setting adjSaving before launching keeps the dialog from being dismissed until the request
    // settles, and clears any earlier message.
    adjSaving.value = true; adjErr.value = null; adjMsg.value = null
    scope.launch {
        runCatching {
            // The API and the offline queue get delta truncated toward zero by toLong(), so 2.7 is
            // sent as 2.
            ErpApi.adjustInventory(
                apiUrl, token, businessId,
                item.id, delta.toLong(), adjNote.value,
            )
        }.onSuccess {
            adjSaving.value = false
            // Aggiorna lo stock mostrato con la rettifica appena applicata
            currentStock.value += delta
            fixedStockText.value = formatStockValue(currentStock.value)
            adjInput.value = ""
            adjNote.value = ""
            adjMsg.value = "Stock ajustado"
            onSaved()
        }.onFailure { e ->
            // Offline: accoda la rettifica e aggiorna subito lo stock mostrato in locale.
            if (isOfflineFailure(e)) {
                // Offline failures are handled like a success, so the user sees the same stock and
                // cleared fields.
                enqueueStockAdjust(businessId, item.id, delta.toLong(), adjNote.value)
                adjSaving.value = false
                currentStock.value += delta
                fixedStockText.value = formatStockValue(currentStock.value)
                adjInput.value = ""
                adjNote.value = ""
                adjMsg.value = "Stock ajustado localmente — se sincronizará al reconectar"
                onSaved()
            } else {
                // Other errors keep the inputs and stock unchanged so the adjustment can be
                // retried.
                adjSaving.value = false
                adjErr.value = e.message ?: "Error al ajustar stock"
                println("[InventoryEdit] Adjust failed: ${e.message}")
            }
        }
    }
}

/** Blocca la chiusura del dialog mentre e` in corso un salvataggio dei dati o un aggiustamento stock. */
private fun onDismissClicked(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    adjSaving: MutableState<Boolean>,
) {
    if (!saving.value && !adjSaving.value) onDismiss()
}
