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
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shows a stored receipt and offers reprint, refund and cancel actions. Which actions appear
 * depends only on the status text, and each one is delegated to its callback.
 */
@Composable
private fun ReprintReceiptDialog(
    receiptNumber: String,
    total: String,
    status: String,
    createdAt: String,
    itemsDetail: String,
    internalNotes: String,
    onRefundPartial: () -> Unit,
    onRefundTotal: () -> Unit,
    onCancelSale: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both flags are remembered only while the dialog is in composition, so reopening it starts
    // with no print result.
    var printing by remember { mutableStateOf(false) }
    var printResult by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "Recibo: $receiptNumber",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Total: $total", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("Estado: $status", style = MaterialTheme.typography.bodyMedium)
                Text("Fecha: $createdAt", style = MaterialTheme.typography.bodySmall, color = Color.Gray)

                // An empty item list skips the whole section, including its divider.
                if (itemsDetail.isNotEmpty()) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    Text("Productos:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    Text(itemsDetail, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }

                // Notes are drawn in red only when present, and an empty string adds nothing.
                if (internalNotes.isNotEmpty()) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    Text(internalNotes, style = MaterialTheme.typography.labelSmall, color = Color(0xFFEF4444))
                }

                // printResult is cleared at the start of each print, so only the latest outcome is
                // shown.
                if (printResult.isNotEmpty()) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    Text(printResult, style = MaterialTheme.typography.bodySmall, color = BrandGreen)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    printing = true
                    printResult = ""
                    emitirRecibo(receiptNumber, total, status, createdAt)
                    printResult = "Recibo enviado a impresion"
                    printing = false
                },
                enabled = !printing,
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(containerColor = BrandGreen)
            ) {
                // While printing, the spinner replaces the icon and label, and the button is
                // disabled through !printing.
                if (printing) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Print, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Imprimir")
                }
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Status is matched as exact, case-sensitive text, and any other value shows
                // Anular. SIN_PAGO hides cancellation.
                if (status != "SIN_PAGO") {
                    OutlinedButton(
                        onClick = onCancelSale,
                        shape = MaterialTheme.shapes.medium,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF4444))
                    ) { Text("Anular", style = MaterialTheme.typography.labelSmall) }
                }
                // Both refund buttons appear together and are hidden for DEVUELTO and SIN_PAGO.
                // Anular stays available for DEVUELTO.
                if (status != "DEVUELTO" && status != "SIN_PAGO") {
                    OutlinedButton(
                        onClick = onRefundPartial,
                        shape = MaterialTheme.shapes.medium
                    ) { Text("Devolver item", style = MaterialTheme.typography.labelSmall) }
                    OutlinedButton(
                        onClick = onRefundTotal,
                        shape = MaterialTheme.shapes.medium,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFEF4444))
                    ) { Text("Dev. total", style = MaterialTheme.typography.labelSmall) }
                }
                // Cerrar is always shown, whatever the status.
                OutlinedButton(
                    onClick = onDismiss,
                    shape = MaterialTheme.shapes.medium
                ) { Text("Cerrar") }
            }
        },
        shape = RoundedCornerShape(16.dp)
    )
}

/**
 * Collects the cash handed over for a sale whose total is given in cents. onConfirm receives the
 * received amount scaled back to cents, e.g. typing 2000 reports 200000.
 */
@Composable
fun CashPaymentDialog(
    totalCents: Long,
    onConfirm: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    var paidText by remember { mutableStateOf("") }
    // totalCents is in hundredths, so total is in whole currency units, e.g. 150000 becomes
    // 1500.0.
    val total = totalCents / 100.0
    // An empty field parses to 0.0 rather than failing, which keeps the confirm button disabled.
    val paid = paidText.toDoubleOrNull() ?: 0.0
    // A positive value is change to hand back, and a negative one is the shortfall. For example, a
    // total of 1500.0 with 2000 typed gives 500.0.
    val change = paid - total

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                // The received amount is reported back in cents
                onClick = { onConfirm((paid * 100).toLong()) },
                enabled = paid >= total,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945))
            ) { Text("Confirmar pago") }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(8.dp)) {
                Text("Cancelar")
            }
        },
        title = { Text("Pago en Efectivo", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    "Total: ${(totalCents / 100.0).format()}",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                // Only digits survive, so paid is always a non-negative whole amount; a sign,
                // decimal point or thousands separator can't be typed.
                OutlinedTextField(
                    value = paidText,
                    onValueChange = { paidText = it.filter { c -> c.isDigit() } },
                    placeholder = { Text("Monto recibido") },
                    label = { Text("CLP") },
                    shape = MaterialTheme.shapes.medium,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    prefix = { Text("$ ") }
                )
                // The change card stays hidden until a non-zero amount is typed. Its colour and
                // wording flip on the sign of change.
                if (paid > 0) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        colors = CardDefaults.cardColors(
                            containerColor = if (change >= 0) Color(0xFFE8F5E9) else Color(0xFFFFEBEE)
                        ),
                        elevation = CardDefaults.cardElevation(0.dp)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                if (change >= 0) "Vuelto: ${change.format()}" else "Faltan: ${(-change).format()}",
                                fontWeight = FontWeight.Bold,
                                color = if (change >= 0) Color(0xFF4CAF50) else Color(0xFFEF4444)
                            )
                        }
                    }
                }
            }
        }
    )
}
