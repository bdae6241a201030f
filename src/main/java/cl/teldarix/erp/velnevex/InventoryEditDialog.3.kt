package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun InventoryEditDialog(
    item: InventoryItemSummary,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    categories: List<String>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // Stock actual — muestra el stock vigente
    val currentStock = remember(item.id) { mutableStateOf(item.stockQuantity) }
    // Stock fijo
    val fixedStock = remember(item.id) { mutableStateOf(item.stockQuantity) }

    // ── Ajuste de stock ───────────────────────────────────────────────
    val adj = remember(item.id) { mutableStateOf("") }
    val adjSaving = remember { mutableStateOf(false) }
    val adjNote = remember(item.id) { mutableStateOf("") }
    val successMsg = remember(item.id) { mutableStateOf<String?>(null) }
    val errorMsg = remember(item.id) { mutableStateOf<String?>(null) }

    // Usa el stock actual (no el fijo) como base para calcular el nuevo stock.
    // Así 0 - 10 = -10 (stock negativo)
    val adjVal = adj.value.trim().toDoubleOrNull() ?: 0.0
    // Preview only: text that does not parse counts as 0. E.g. current 3 with "-10" shows -7 in
    // red.
    val newStock = currentStock.value + adjVal

    fun applyAdjust() {
        // Text that does not parse as a number sends nothing and shows no error; a zero delta is
        // also skipped.
        val delta = adj.value.trim().toDoubleOrNull() ?: return
        if (delta == 0.0) return
        // Old messages are cleared before the request so a previous result is not shown beside a
        // new attempt.
        adjSaving.value = true; errorMsg.value = null; successMsg.value = null
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // A blank note is sent as null.
                    InventoryEditApi.adjustStock(apiBaseUrl, accessToken, item.id, delta, adjNote.value.trim().ifEmpty { null })
                }
            }
                .onSuccess { result ->
                    val oldStock = result.oldStockQty
                    val newStock = result.newStockQty
                    // Delta is taken from the server's old and new quantities, not from the typed
                    // value, so the message reports what was actually stored; e.g. old 5, new 12
                    // gives "↑ entrada +7 uds → 12 uds".
                    val delta = newStock - oldStock
                    // Rebasing on the server's quantity and clearing the input makes the preview
                    // show the stored stock again.
                    currentStock.value = newStock
                    adj.value = ""
                    val direction = if (delta > 0) "↑ entrada" else "↓ salida"
                    successMsg.value = "$direction ${if (delta > 0) "+" else ""}${delta.toLong()} uds → ${newStock.toLong()} uds"
                    // Called only on success, after local state is updated.
                    onSaved()
                }
                .onFailure { errorMsg.value = "Error al ajustar stock: ${it.message}" }
            // This runs after success or failure because runCatching catches the error, so the
            // button is always re-enabled.
            adjSaving.value = false
        }
    }

    val formContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ── Nuevo stock + delta ──────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Nuevo stock", color = AppColors.textSecondary, fontSize = 11.sp)
                    Text("${formatStockValue(newStock)} ${item.unit.ifBlank { "ud" }}",
                        color = if (newStock >= 0) Color(0xFF287A4A) else Color(0xFFC62828),
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                    Text("Delta", color = AppColors.textSecondary, fontSize = 11.sp)
                    Text("${if (adjVal > 0) "+" else ""}${adjVal.toLong()}",
                        color = if (adjVal > 0) Color(0xFF287A4A) else Color(0xFFC62828),
                        fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }

            // ── Botón guardar ───────────────────────────────────────────────
            Button(
                onClick = ::applyAdjust,
                modifier = Modifier.fillMaxWidth(),
                enabled = !adjSaving.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945)),
            ) {
                // The button is disabled while saving, so a second request cannot start before the
                // first ends.
                if (adjSaving.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Check, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Aplicar ajuste", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
    formContent()
}

/**
 * Whole values drop the decimals: 4.0 gives "4", 2.5 gives "2.5".
 */
private fun formatStockValue(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
