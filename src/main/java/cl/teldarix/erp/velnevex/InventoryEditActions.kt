/*
 * Holds the edit dialog's actions for one inventory item: a full save of its fields, a standalone
 * stock adjustment, a guard that ignores dismiss requests, a stock summary row, and helpers that
 * add to the adjustment text. Both network actions read and write the same dialog state: they set
 * a busy flag and clear messages up front, then call ErpApi inside a coroutine. On success, or
 * when isOfflineFailure reports the error as offline (the request is queued locally instead), they
 * update the shown stock, clear the adjustment inputs and call onSaved. Any other failure only
 * clears the busy flag and shows an error.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlin.math.roundToLong
import kotlin.text.toDoubleOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the stock adjustment, sends the edited inventory item to the API, and updates the
// dialog state or queues the edit offline when the request fails.
internal fun save(
    scope: CoroutineScope,
    adjState: MutableState<String>,
    fixedStockState: MutableState<String>,
    currentStockState: MutableState<Double>,
    errorMsgState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    successMsgState: MutableState<String?>,
    nameState: MutableState<String>,
    catState: MutableState<String>,
    skuState: MutableState<String>,
    barcodeState: MutableState<String>,
    priceState: MutableState<String>,
    costState: MutableState<String>,
    minStockState: MutableState<String>,
    unitState: MutableState<String>,
    inventoryKindState: MutableState<String>,
    isWeightedState: MutableState<Boolean>,
    weightUnitState: MutableState<String>,
    linkedIdState: MutableState<String>,
    linkedQtyState: MutableState<String>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    item: InventoryItemSummary,
    packagesState: MutableState<List<PackagePresentation>>,
    onSaved: () -> Unit,
    adjNoteState: MutableState<String>,
) {
    // A comma is accepted as the decimal mark, so "-3,5" reads as -3.5. Blank or unparsable text
    // counts as no adjustment.
    val adjVal = adjState.value.replace(',', '.').toDoubleOrNull() ?: 0.0
    // If no manual override → use cached stock
    val baseStock = fixedStockState.value.replace(',', '.').toDoubleOrNull() ?: currentStockState.value
    val finalStock = baseStock + adjVal
    // This check runs before any state changes. For example, base 5 with adjustment -7 gives -2,
    // so the error is shown, the busy flag is never set and no request is made.
    if (finalStock < 0) { errorMsgState.value = "El ajuste deja el stock en negativo. Revisa la cantidad."; return }
    // Setting the busy flag and clearing old messages before launching means onDismissClicked
    // ignores dismiss requests from this point until the coroutine finishes.
    savingState.value = true
    errorMsgState.value = null
    successMsgState.value = null
    scope.launch {
        // Price and cost are units sent as cents, with a comma or a point for decimals, so "15"
        // becomes "1500" and "15,5" becomes "1550". syncLinkedStock
        // compares against the stock from before this save, because currentStockState is only
        // updated after the request.
        val updates = mapOf<String, String>(
            "name" to nameState.value,
            "category" to catState.value.ifBlank { "Otros" },
            "sku" to skuState.value,
            "barcode" to barcodeState.value,
            "priceCents" to (((priceState.value.replace(',', '.').toDoubleOrNull() ?: 0.0) * 100).roundToLong().toString()),
            "costCents" to (((costState.value.replace(',', '.').toDoubleOrNull() ?: 0.0) * 100).roundToLong().toString()),
            "minimumStock" to (minStockState.value.replace(',', '.').toDoubleOrNull() ?: 0.0).toString(),
            "stock" to finalStock.toString(),
            "unit" to unitState.value.ifBlank { "unidad" },
            "inventoryKind" to inventoryKindState.value,
            "isWeighted" to isWeightedState.value.toString(),
            "weightUnit" to weightUnitState.value,
            "linkedInventoryItemId" to linkedIdState.value,
            "linkedItemQuantity" to (linkedQtyState.value.replace(',', '.').toDoubleOrNull() ?: 1.0).toString(),
            "syncLinkedStock" to (linkedIdState.value.isNotBlank() && finalStock != currentStockState.value).toString(),
        )
        // Any exception from the update call is captured in result, so exactly one of the two
        // branches below runs.
        val result = runCatching {
            ErpApi.updateInventoryItem(apiBaseUrl, accessToken, businessId, item.id, updates, packagesState.value)
        }
        result.onSuccess { _ ->
            savingState.value = false
            // Storing the final stock and rewriting the stock text with it means the next save
            // starts from the saved value, not from the old override plus the already-applied
            // adjustment.
            currentStockState.value = finalStock
            fixedStockState.value = formatStockValue(finalStock)
            adjState.value = ""
            adjNoteState.value = ""
            successMsgState.value = "Guardado correctamente"
            onSaved()
        }
        result.onFailure { e ->
            if (isOfflineFailure(e)) {
                // The same updates map that was built for the request is queued. The local state
                // is then updated exactly as on success, so the dialog looks saved.
                enqueueInventoryEdit(businessId, item.id, updates, "Edición de ${item.name} (offline)")
                savingState.value = false
                currentStockState.value = finalStock
                fixedStockState.value = formatStockValue(finalStock)
                adjState.value = ""
                adjNoteState.value = ""
                successMsgState.value = "Guardado localmente — se sincronizará al reconectar"
                onSaved()
            } else {
                // On a non-offline failure, stock, the adjustment and its note are left untouched,
                // so the user can retry with the same inputs.
                savingState.value = false
                errorMsgState.value = e.message ?: "Error al guardar"
                println("[InventoryEdit] Save failed: ${e.message}")
            }
        }
    }
}

/** Applica rettifica stock (positiva o negativa). */
internal fun applyAdjust(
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
    // Unlike save, this input is parsed without replacing a comma, so "2,5" is unparsable. An
    // unparsable or zero value returns silently without showing any message.
    val delta = adjInput.value.toDoubleOrNull() ?: return
    if (delta == 0.0) return
    adjSaving.value = true; adjErr.value = null; adjMsg.value = null
    scope.launch {
        runCatching {
            // Only the whole part of delta is sent, because toLong truncates toward zero: 2.7
            // becomes 2 and -2.7 becomes -2.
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
                // The offline path queues the adjustment with the same truncated amount and note,
                // then mirrors the success-path state changes.
                enqueueStockAdjust(businessId, item.id, delta.toLong(), adjNote.value)
                adjSaving.value = false
                currentStock.value += delta
                fixedStockText.value = formatStockValue(currentStock.value)
                adjInput.value = ""
                adjNote.value = ""
                adjMsg.value = "Stock ajustado localmente — se sincronizará al reconectar"
                onSaved()
            } else {
                // The input and note stay filled on this path so the adjustment can be
                // resubmitted.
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
    // Dismissal is ignored while either a save or an adjustment is in flight. Once both flags are
    // false, onDismiss runs.
    if (!saving.value && !adjSaving.value) onDismiss()
}

// Current stock with a low/ok badge; the stock text and badge turn red when stock is low.
@Composable
internal fun StockSummaryRow(
    lowStock: Boolean,
    displayUnit: String,
    currentStockState: MutableState<Double>
) {
    // -- Stock actual --
    Row(Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        // The stock value is formatted by formatStockValue and followed by the display unit.
        // lowStock is decided by the caller.
        Column {
            Text("Stock actual", fontSize = 11.sp, color = AppColors.textSecondary)
            Text(
                "${formatStockValue(currentStockState.value)} $displayUnit",
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
                color = if (lowStock) Color(0xFFC62828) else Color(0xFF287A4A)
            )
        }
        // The badge uses the same red or green as the stock text, so both always change together.
        Surface(shape = RoundedCornerShape(8.dp),
            color = if (lowStock) Color(0xFFC62828) else Color(0xFF287A4A)) {
            Text(if (lowStock) "BAJO" else "OK",
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Adds value to the adjustment text (unparsable text counts as 0), stored as a whole number.
private fun addToAdjustmentFirstRow(
    value: Double,
    adjState: MutableState<String>
) {
    val d = adjState.value.toDoubleOrNull() ?: 0.0
    // toLong truncates toward zero, so fractions are lost. For example, "3" plus 1.0 gives "4",
    // "1.5" plus 1.0 gives "2", and "-1" plus 0.5 gives "0".
    adjState.value = (d + value).toLong().toString()
}

// Adds value to the adjustment text (unparsable text counts as 0), stored as a whole number.
private fun addToAdjustmentSecondRow(
    value: Double,
    adjState: MutableState<String>
) {
    val d = adjState.value.toDoubleOrNull() ?: 0.0
    // This performs the same calculation as addToAdjustmentFirstRow. For example, "-2" plus -5.0
    // gives "-7".
    adjState.value = (d + value).toLong().toString()
}
