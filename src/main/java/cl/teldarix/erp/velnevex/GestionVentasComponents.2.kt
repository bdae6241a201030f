package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Collects the void reason and customer data for a sale. The caller owns the request and the
 * loading flag.
 */
@Composable
fun VoidSaleDialog(sale: RecentSaleSummary, onDismiss: () -> Unit, onConfirm: (String, String, String, String) -> Unit, loading: Boolean) {
    // These fields are remembered without keys, so they keep their text if sale changes while the
    // dialog stays composed.
    var reason by remember { mutableStateOf("") }
    var cRut by remember { mutableStateOf("") }
    var cName by remember { mutableStateOf("") }
    var cEmail by remember { mutableStateOf("") }
    // Outside taps and back presses are ignored while loading, so the dialog stays up until the
    // request settles. Confirm needs a reason, a RUT and at least one of name or email. Values are
    // passed untrimmed, in the order reason, RUT, name, email.
    AlertDialog(onDismissRequest = { if (!loading) onDismiss() }, title = { Column { Text("Anular venta", color = Color(0xFFC62828), fontSize = 18.sp, fontWeight = FontWeight.Bold); Text("${sale.customerName.ifBlank { "Cliente" }} - ${sale.totalCents.formatCurrency()}", color = AppColors.textSecondary, fontSize = 13.sp) } }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { OutlinedTextField(value = reason, onValueChange = { reason = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 13.sp), label = { Text("Motivo") }, singleLine = true, shape = RoundedCornerShape(8.dp)); OutlinedTextField(value = cRut, onValueChange = { cRut = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 13.sp), label = { Text("RUT cliente") }, singleLine = true, shape = RoundedCornerShape(8.dp)); OutlinedTextField(value = cName, onValueChange = { cName = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 13.sp), label = { Text("Nombre cliente") }, singleLine = true, shape = RoundedCornerShape(8.dp)); OutlinedTextField(value = cEmail, onValueChange = { cEmail = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 13.sp), label = { Text("Email cliente") }, singleLine = true, shape = RoundedCornerShape(8.dp)) } }, confirmButton = { Button(onClick = { onConfirm(reason, cRut, cName, cEmail) }, enabled = !loading && reason.isNotBlank() && cRut.isNotBlank() && (cName.isNotBlank() || cEmail.isNotBlank()), colors = ButtonDefaults.buttonColors(containerColor = AppColors.danger), shape = RoundedCornerShape(8.dp)) { if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("Quitar inventario") } }, dismissButton = { TextButton(onClick = onDismiss, enabled = !loading) { Text("Cancelar") } })
}

@Composable
fun SaleCreditNoteDialog(sale: RecentSaleSummary, items: List<RecentSaleItemSummary>, onDismiss: () -> Unit, onConfirm: (List<String>) -> Unit, loading: Boolean) {
    // Keyed on sale.id, so the checked item ids start empty again when another sale is shown. A
    // box is checked only while its id is in this list, so an id is added once per check.
    val selected = remember(sale.id) { mutableStateListOf<String>() }
    // The title falls back to the sale id when there is no folio. Confirm stays disabled on an
    // empty selection and sends a toList() copy, so later edits to the state list do not reach the
    // caller.
    AlertDialog(onDismissRequest = { if (!loading) onDismiss() }, title = { Column { Text("Nota de crédito", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold); Text(sale.folio ?: sale.id, color = AppColors.textSecondary, fontSize = 13.sp) } }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { items.forEach { item -> val checked = selected.contains(item.id); Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Checkbox(checked = checked, onCheckedChange = { isChecked -> if (isChecked) selected.add(item.id) else selected.remove(item.id) }, enabled = !loading); Column(modifier = Modifier.weight(1f)) { Text(item.productName, color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold); Text("${item.quantity} x ${item.unitPriceCents.formatCurrency()}", color = AppColors.textSecondary, fontSize = 12.sp) } } } ; HorizontalDivider(color = AppColors.gray); Text("Selecciona items a ingresar al stock.", color = AppColors.textSecondary, fontSize = 12.sp) } }, confirmButton = { Button(onClick = { onConfirm(selected.toList()) }, enabled = !loading && selected.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary), shape = RoundedCornerShape(8.dp)) { if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("Ingresar inventario") } }, dismissButton = { TextButton(onClick = onDismiss, enabled = !loading) { Text("Cancelar") } })
}

/**
 * Shown after a void succeeds. It has no loading state, so it can always be dismissed.
 */
@Composable
fun VoidSaleResultDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                "Venta anulada",
                color = AppColors.success,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                "La anulación del documento tributario se aceptó (ResponseCode 0). " +
                    "Los estados SII son informativos y pueden actualizarse después.",
                color = AppColors.textSecondary,
                fontSize = 14.sp
            )
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary),
                shape = RoundedCornerShape(8.dp)
            ) { Text("Entendido") }
        }
    )
}
