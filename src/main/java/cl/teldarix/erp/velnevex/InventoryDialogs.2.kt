package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lets the user enter a signed whole-number stock change and an optional note for one item;
 * onAdjusted runs in scope while the dialog shows a saving state.
 */
@Composable
private fun StockAdjustDialog(
    item: InventoryItemSummary,
    businessId: String,
    apiBaseUrl: String,
    accessToken: String,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onAdjusted: () -> Unit,
) {
    // Starts as "0", so Aplicar is enabled but ignores presses until a non-zero value is typed.
    // Text that doesn't parse also counts as 0, and "-3.7" becomes -3.
    var adjStr by remember { mutableStateOf("0") }
    // While true, this blocks outside-tap and Cancel dismissal and disables Aplicar, so a second
    // press can't start another launch.
    var saving by remember { mutableStateOf(false) }
    // A blank note is stored as null, never as an empty or whitespace-only string.
    var note by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Ajustar stock") },
        confirmButton = {
            Button(
                onClick = {
                    // Fractional input is truncated toward zero; a zero adjustment is ignored.
                    val delta = adjStr.toDoubleOrNull()?.toLong() ?: 0L
                    if (delta == 0L) return@Button
                    saving = true
                    scope.launch {
                        // saving is cleared in finally so that if onAdjusted throws, the dialog
                        // doesn't stay locked with its buttons disabled.
                        try {
                            onAdjusted()
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = !saving && adjStr.isNotBlank(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945)),
            ) {
                // The spinner takes the place of the label while saving, and the button stays
                // disabled.
                if (saving) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Aplicar")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { if (!saving) onDismiss() }, enabled = !saving) {
                Text("Cancelar")
            }
        },
        text = {
            Column {
                Text(
                    text = item.description,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Stock actual: ${formatClp(item.currentStock.toDouble())}",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF5E677A),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = adjStr,
                    onValueChange = { adjStr = it },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    label = { Text("Ajuste (±)") },
                    supportingText = {
                        Text("Ej: -3 para descontar, +2 para sumar")
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF176BC5),
                        unfocusedBorderColor = Color(0xFFC7CFDD),
                    ),
                )
                Spacer(Modifier.height(8.dp))
                // The field shows an empty string for null, so typing only spaces clears what is
                // shown.
                OutlinedTextField(
                    value = note.orEmpty(),
                    onValueChange = { note = it.ifBlank { null } },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    label = { Text("Nota (opcional)") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF176BC5),
                        unfocusedBorderColor = Color(0xFFC7CFDD),
                    ),
                )
            }
        },
    )
}
