/*
 * Compose dialogs and controls for the sales screen: a bar that moves through past periods,
 * dialogs to void a sale and pick items for a credit note, a confirmation after a void, a receipt
 * view that can reprint, and a cash dialog that works out change. None of them call a backend
 * directly; each reports the user's choice through callbacks such as onConfirm or onOffsetChange,
 * or passes MutableState holders to reprintReceipt. Parents own the flags that matter, such as
 * loading, and pass them in on every recomposition. Money arrives as Long cents and is shown
 * through formatCurrency. Colors switch on UiThemeState.themeId.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import cl.teldarix.erp.core.ui.format.formatQty
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

// Period navigation bar: shows the selected period and buttons to move between periods.
@Composable
fun PeriodNavigationBar(selectedPeriod: String, offset: Int, onOffsetChange: (Int) -> Unit) {
    // The label is built from today's date on every recomposition, with offset counted in the
    // selected unit. Any selectedPeriod other than "Dia", "Semana" or "Mes" is shown as a year.
    // Example: "Mes" with offset -2 in March 2024 gives "Enero 2024".
    val periodLabel = when (selectedPeriod) {
        "Dia" -> LocalDate.now().plusDays(offset.toLong()).toString()
        "Semana" -> {
            // A week is the seven days that end on today shifted by offset weeks. Offset -1 on the
            // 20th gives end = the 13th and start = the 7th, so the range is inclusive and
            // adjacent weeks do not overlap.
            val start = LocalDate.now().plusWeeks(offset.toLong()).minusDays(6)
            val end = LocalDate.now().plusWeeks(offset.toLong())
            "$start - $end"
        }
        "Mes" -> {
            val month = YearMonth.now().plusMonths(offset.toLong())
            // YearMonth.monthValue runs 1..12, so monthValue - 1 always indexes within this
            // 12-entry list.
            val meses = listOf(
                "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
                "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
            )
            "${meses[month.monthValue - 1]} ${month.year}"
        }
        else -> (LocalDate.now().year + offset).toString() // Año
    }

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Going back has no lower bound; offset can decrease without limit.
        IconButton(onClick = { onOffsetChange(offset - 1) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.KeyboardArrowLeft, "Anterior", modifier = Modifier.size(20.dp), tint = AppColors.textSecondary)
        }
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = AppColors.surfaceAlt
        ) {
            Text(
                text = periodLabel,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                fontSize = 12.sp,
                color = AppColors.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Forward moves stop at offset 0, both through enabled and through the guard inside
        // onClick. Offset therefore only stays at or below 0 if callers never set a positive value
        // themselves.
        IconButton(onClick = { if (offset < 0) onOffsetChange(offset + 1) }, modifier = Modifier.size(32.dp), enabled = offset < 0) {
            Icon(Icons.Default.KeyboardArrowRight, "Siguiente", modifier = Modifier.size(20.dp), tint = AppColors.textSecondary)
        }
        // The reset chip appears only away from the current period and jumps straight to offset 0.
        if (offset != 0) {
            Spacer(Modifier.width(8.dp))
            Surface(
                modifier = Modifier.clickable { onOffsetChange(0) },
                shape = RoundedCornerShape(6.dp),
                color = if(UiThemeState.themeId == AppThemeId.DARK) Color(0xFF1B2129) else Color(0xFFFFF3EB)
            ) {
                // The chip's background depends on the theme, while the tint is always
                // AppColors.textOnBrand.
                Icon(Icons.Default.Refresh, "Reset", modifier = Modifier.padding(4.dp).size(16.dp), tint = AppColors.textOnBrand)
            }
        }
    }
}

/**
 * Collects a reason and customer data before a sale is voided, then hands all four strings to
 * onConfirm in the order reason, RUT, name, e-mail. The parent drives loading: while it is true,
 * the dialog cannot be dismissed by tapping outside or by Cancelar, and the confirm button shows a
 * spinner.
 */
@Composable
fun VoidSaleDialog(sale: RecentSaleSummary, onDismiss: () -> Unit, onConfirm: (String, String, String, String) -> Unit, loading: Boolean) {
    // The four field states are remembered without a key. They survive recompositions while the
    // dialog stays in composition, but start empty each time it is shown again.
    var reason by remember { mutableStateOf("") }
    var cRut by remember { mutableStateOf("") }
    var cName by remember { mutableStateOf("") }
    var cEmail by remember { mutableStateOf("") }
    // Confirm needs a non-blank reason, a non-blank RUT, and a name or an e-mail (either is
    // enough). Blank fields are passed through unchanged, and nothing is trimmed.
    AlertDialog(onDismissRequest = { if (!loading) onDismiss() }, title = { Column { Text("Anular venta", color = Color(0xFFC62828), fontSize = 18.sp, fontWeight = FontWeight.Bold); Text("${sale.customerName.ifBlank { "Cliente" }} - ${formatCurrency(sale.totalCents)}", color = AppColors.textSecondary, fontSize = 13.sp) } }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { OutlinedTextField(value = reason, onValueChange = { reason = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 13.sp), label = { Text("Motivo") }, singleLine = true, shape = RoundedCornerShape(8.dp)); OutlinedTextField(value = cRut, onValueChange = { cRut = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 13.sp), label = { Text("RUT cliente") }, singleLine = true, shape = RoundedCornerShape(8.dp)); OutlinedTextField(value = cName, onValueChange = { cName = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 13.sp), label = { Text("Nombre cliente") }, singleLine = true, shape = RoundedCornerShape(8.dp)); OutlinedTextField(value = cEmail, onValueChange = { cEmail = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(fontSize = 13.sp), label = { Text("Email cliente") }, singleLine = true, shape = RoundedCornerShape(8.dp)) } }, confirmButton = { Button(onClick = { onConfirm(reason, cRut, cName, cEmail) }, enabled = !loading && reason.isNotBlank() && cRut.isNotBlank() && (cName.isNotBlank() || cEmail.isNotBlank()), colors = ButtonDefaults.buttonColors(containerColor = AppColors.danger), shape = RoundedCornerShape(8.dp)) { if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("Quitar inventario") } }, dismissButton = { TextButton(onClick = onDismiss, enabled = !loading) { Text("Cancelar") } })
}

/**
 * Lets the user tick sale lines to take back into stock, and passes their item ids to onConfirm.
 * Loading blocks dismissal and disables the checkboxes and buttons, the same way as in
 * VoidSaleDialog.
 */
@Composable
fun SaleCreditNoteDialog(sale: RecentSaleSummary, items: List<RecentSaleItemSummary>, onDismiss: () -> Unit, onConfirm: (List<String>) -> Unit, loading: Boolean) {
    // The selection is keyed on sale.id, so opening the dialog for a different sale starts with
    // nothing ticked, while recompositions for the same sale keep the ticks.
    val selected = remember(sale.id) { mutableStateListOf<String>() }
    // The subtitle shows the folio only when it is positive, otherwise the sale id. Checked state
    // is membership of item.id in selected, so lines sharing an id tick and untick together.
    // onConfirm receives a copy via toList(), and confirm stays disabled until at least one id is
    // selected.
    AlertDialog(onDismissRequest = { if (!loading) onDismiss() }, title = { Column { Text("Nota de crédito", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold); Text(sale.folio.takeIf { it > 0 }?.toString() ?: sale.id, color = AppColors.textSecondary, fontSize = 13.sp) } }, text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { items.forEach { item -> val checked = selected.contains(item.id); Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Checkbox(checked = checked, onCheckedChange = { isChecked -> if (isChecked) selected.add(item.id) else selected.remove(item.id) }, enabled = !loading); Column(modifier = Modifier.weight(1f)) { Text(item.productName, color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold); Text("${item.quantity} x ${formatCurrency(item.unitPriceCents)}", color = AppColors.textSecondary, fontSize = 12.sp) } } } ; HorizontalDivider(color = AppColors.gray); Text("Selecciona items a ingresar al stock.", color = AppColors.textSecondary, fontSize = 12.sp) } }, confirmButton = { Button(onClick = { onConfirm(selected.toList()) }, enabled = !loading && selected.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary), shape = RoundedCornerShape(8.dp)) { if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("Ingresar inventario") } }, dismissButton = { TextButton(onClick = onDismiss, enabled = !loading) { Text("Cancelar") } })
}

/**
 * Static acknowledgement shown after a void succeeds; both the button and an outside tap call
 * onDismiss.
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

// Confirm and dismiss buttons of the void-sale dialog. Confirming reports the
// reason and the customer's RUT, name and e-mail.

@Composable
private fun VoidSaleConfirmButton(
    loading: Boolean,
    onConfirm: (String, String, String, String) -> Unit,
    reason: MutableState<String>,
    rut: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>
) {
    // Unlike VoidSaleDialog, this button only requires a non-blank reason and not loading; RUT,
    // name and e-mail may all be blank.
    Button(
        onClick  = { onConfirm(reason.value, rut.value, name.value, email.value) },
        enabled  = reason.value.isNotBlank() && !loading,
        shape    = RoundedCornerShape(8.dp),
        colors   = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFC62828)
        )
    ) {
        // While loading, the spinner replaces the label, so the button keeps its slot but shows no
        // text.
        if (loading) {
            CircularProgressIndicator(
                modifier    = Modifier.size(16.dp),
                color       = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("Anular", fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun VoidSaleDismissButton(
    onDismiss: () -> Unit,
    loading: Boolean
) {
    OutlinedButton(
        onClick = onDismiss,
        enabled = !loading,
        shape   = RoundedCornerShape(8.dp)
    ) { Text("Cancelar") }
}

// Shows a sale receipt in an alert dialog with its details, totals and status,
// and lets the user reprint it.
@Composable
fun ReprintReceiptDialog(
    sale: RecentSaleSummary,
    businessName: String = "",
    apiBaseUrl: String = "",
    accessToken: String = "",
    businessId: String = "",
    footerText: String = "",
    onDismiss: () -> Unit
) {
    // Negative subtotals are clamped to 0. Together with the subtotalCents > 0 check below, this
    // hides the Subtotal row in that case.
    val subtotalCents = (sale.subtotalCents).coerceAtLeast(0L)
    val taxCents = sale.taxCents
    // The discount is whatever the item totals exceed the sale total by. Items of 10000 and 5000
    // cents with a total of 13500 give 1500. A sale total at or above the item sum, or a sale with
    // no items, gives 0 and no Descuento row.
    val discountCents = if (sale.items.isNotEmpty()) {
        val fromItems = sale.items.sumOf { it.totalPriceCents }
        val diff = fromItems - sale.totalCents
        if (diff > 0) diff else 0L
    } else 0L

    // The two states are held as MutableState objects so the same holders can be delegated to
    // printing/printResult here and also passed whole to reprintReceipt, which can then write to
    // them from its coroutine.
    val printingState = remember { mutableStateOf(false) }
    val printResultState = remember { mutableStateOf<String?>(null) }
    var printing by printingState
    var printResult by printResultState
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(8.dp)) {
                    Text("Cerrar")
                }
                // Pressing Reimprimir sets printing and clears any earlier message before the job
                // starts. This composable never sets printing back to false, so the button stays
                // disabled until something writing to printingState does.
                Button(
                    onClick = {
                        printing = true
                        printResult = null
                        ErpIo.scope.launch {
                            // The job runs on ErpIo.scope rather than a scope tied to this
                            // composable, so leaving the dialog does not cancel it. The receipt
                            // uses subtotalCents as clamped above and the unmodified taxCents.
                            reprintReceipt(
                                apiBaseUrl, accessToken, businessId, sale, businessName, subtotalCents, taxCents,
                                footerText, printResultState, printingState,
                            )
                        }
                    },
                    enabled = !printing,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16212B))
                ) {
                    // The spinner replaces the icon and label while printing is true.
                    if (printing) {
                        CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Print, contentDescription = null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Reimprimir")
                    }
                }
            }
        },
        title = {
            Column {
                // Both the title and the footer use only the tail of sale.id: six characters
                // upper-cased here, eight further down. An id shorter than that is shown whole.
                Text("Boleta #" + sale.id.takeLast(6).uppercase(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(formatIsoToChilean(sale.createdAt), color = AppColors.textSecondary, fontSize = 12.sp)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {

                // Meta info
                Surface(shape = RoundedCornerShape(8.dp), color = AppColors.surfaceAlt) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Cliente", color = AppColors.textSecondary, fontSize = 12.sp)
                            // A blank customer shows as "General"; blank payment method and
                            // salesperson show as a dash, while siteName is printed as is.
                            Text(if (sale.customerName.isBlank()) "General" else sale.customerName, fontSize = 12.sp)
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Pago", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(if (sale.paymentMethod.isBlank()) "—" else sale.paymentMethod, fontSize = 12.sp)
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Vendedor", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(if (sale.salespersonName.isBlank()) "—" else sale.salespersonName, fontSize = 12.sp)
                        }
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Negocio", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(sale.siteName, fontSize = 12.sp)
                        }
                    }
                }

                // The barcode strip is shown only for a non-blank saleBarcode, in monospace with
                // wide spacing.
                if (!sale.saleBarcode.isBlank()) {
                    Surface(shape = RoundedCornerShape(6.dp), color = AppColors.border) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(sale.saleBarcode, color = AppColors.textPrimary, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                                letterSpacing = 2.sp)
                        }
                    }
                }

                // Items detail
                if (sale.items.isNotEmpty()) {
                    // The heading color follows the theme, but the table surface below is a fixed
                    // light color in both themes.
                    Text("Detalle", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        color = Color(if (UiThemeState.themeId == AppThemeId.DARK) 0xFFE7EDF3 else 0xFF16212B))
                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFAFAFA),
                        border = BorderStroke(1.dp, AppColors.border)) {
                        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Table header
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("Producto", modifier = Modifier.weight(1f), color = AppColors.textSecondary,
                                    fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text("Cant", modifier = Modifier.width(36.dp), color = AppColors.textSecondary,
                                    fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                                Text("P. unit", modifier = Modifier.width(60.dp), color = AppColors.textSecondary,
                                    fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                                Text("Total", modifier = Modifier.width(60.dp), color = AppColors.textSecondary,
                                    fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                            }
                            HorizontalDivider(thickness = 0.5.dp, color = AppColors.border)
                            sale.items.forEach { item ->
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween) {
                                    // Blank product names fall back to "Item", and long names are
                                    // cut to one line with an ellipsis. The fixed-width numeric
                                    // columns match the header widths (36, 60, 60 dp), so they
                                    // line up.
                                    Text((if (item.productName.isBlank()) "Item" else item.productName),
                                        modifier = Modifier.weight(1f),
                                        color = AppColors.textPrimary,
                                        fontSize = 12.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                    Text(formatQty(item.quantity), modifier = Modifier.width(36.dp),
                                        color = AppColors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.End)
                                    Text(formatCurrency(item.unitPriceCents),
                                        modifier = Modifier.width(60.dp),
                                        color = AppColors.textSecondary, fontSize = 11.sp, textAlign = TextAlign.End)
                                    Text(formatCurrency(item.totalPriceCents),
                                        modifier = Modifier.width(60.dp),
                                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
                                }
                            }
                        }
                    }
                } else {
                    // With no item lines, only the count from sale.itemCount is shown, and
                    // discountCents is 0.
                    Text("${sale.itemCount} artículo(s)", fontSize = 12.sp, color = AppColors.textSecondary)
                }

                HorizontalDivider(color = AppColors.border)

                // Totals
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Subtotal, IVA and Descuento each appear only when strictly positive; Total
                    // is always shown. The "19%" in the label is text only, and taxCents is
                    // displayed as received.
                    if (subtotalCents > 0) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Subtotal", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(formatCurrency(subtotalCents), fontSize = 12.sp)
                        }
                    }
                    if (taxCents > 0) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("IVA (19%)", color = AppColors.textSecondary, fontSize = 12.sp)
                            Text(formatCurrency(taxCents), fontSize = 12.sp)
                        }
                    }
                    if (discountCents > 0) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Descuento", color = Color(0xFF2E7D32), fontSize = 12.sp)
                            Text("-${formatCurrency(discountCents)}", color = Color(0xFF2E7D32), fontSize = 12.sp)
                        }
                    }
                    HorizontalDivider(color = AppColors.border)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("Total", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(formatCurrency(sale.totalCents), color = AppColors.accent,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Status
                val themeId = UiThemeState.themeId
                // PAID and FULFILLED share green styling and CANCELLED uses red. Any other status,
                // including an empty one, gets the neutral background and amber text, and its raw
                // value is used as the label by the next block.
                val statusBg = when (sale.status) {
                    "PAID", "FULFILLED" -> if (themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                    "CANCELLED" -> if (themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFFFEBEE)
                    else -> AppColors.surfaceAlt
                }
                val statusFg = when (sale.status) {
                    "PAID", "FULFILLED" -> Color(0xFF285945)
                    "CANCELLED" -> Color(0xFFC62828)
                    else -> Color(0xFF7D5A0B)
                }
                val statusLabel = when (sale.status) {
                    "PAID" -> "Pagada"
                    "FULFILLED" -> "Completada"
                    "CANCELLED" -> "Anulada"
                    else -> sale.status
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Surface(shape = RoundedCornerShape(6.dp), color = statusBg) {
                        Text(statusLabel, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = statusFg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text("ID: ${sale.id.takeLast(8)}", fontSize = 10.sp,
                        color = AppColors.textSecondary, fontFamily = FontFamily.Monospace)
                }

                // Print result
                if (printResult != null) {
                    // Success is inferred from the message text: any printResult containing
                    // "reimpresa" gets the check icon and green styling, and everything else,
                    // including an empty string, is shown as an error.
                    val success = printResult!!.contains("reimpresa")
                    val resultBgSuccess = if (themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                    val resultBgError = if (themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFFFEBEE)
                    Surface(shape = RoundedCornerShape(6.dp),
                        color = if (success) resultBgSuccess else resultBgError) {
                        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(
                                if (success) Icons.Default.Check else Icons.Default.Warning,
                                contentDescription = null, modifier = Modifier.size(14.dp),
                                tint = if (success) Color(0xFF287A4A) else Color(0xFFC62828)
                            )
                            Text(printResult!!, color = if (success) Color(0xFF287A4A) else Color(0xFFC62828),
                                fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    )
}

/** Pesos as the app shows money: a whole amount in CLP, e.g. 1990.0 -> "$1.990". */
private fun Double.format(): String = formatCurrency(Math.round(this * 100))

/**
 * Takes a cash amount for a total given in cents and reports the amount received back in cents.
 * Confirm stays disabled until the typed amount covers the total. The dialog keeps its own text
 * state and shows change or shortfall live as the user types.
 */
@Composable
fun CashPaymentDialog(
    totalCents: Long,
    onConfirm: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // The field filter keeps digits only, so paidText is always empty or a whole number of pesos.
    var paidText by remember { mutableStateOf("") }
    // Converting to Double pesos lets the whole-peso input be compared with the total directly. A
    // totalCents of 199000 gives 1990.0.
    val total = totalCents / 100.0
    // Empty text parses to null, so paid becomes 0.0. Very long digit strings still parse, as
    // large doubles.
    val paid = paidText.toDoubleOrNull() ?: 0.0
    // Change is negative while the amount is short. With a total of 1990.0 and 2000 typed, change
    // is 10.0, shown through Double.format as formatCurrency(1000).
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
                // The total is converted to pesos and back to cents by Double.format, with
                // Math.round absorbing rounding error from the division.
                Text(
                    "Total: ${(totalCents / 100.0).format()}",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                // The filter drops every non-digit, including separators and a leading minus, so
                // the amount is entered as plain pesos.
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
                // The change card is hidden until a positive amount is typed. Its color and
                // wording flip on change >= 0, so an exact payment shows a zero Vuelto in green.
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
                            // The shortfall is shown as a positive amount after "Faltan:" by
                            // negating change.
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

// Content of the cash payment dialog: the total, quick amount buttons,
// the received amount field and the change or shortfall line.
@Composable
private fun cashPaymentContent(
    paid: Double,
    change: Double,
    totalCents: Long,
    paidText: MutableState<String>
) {
    // This layout takes paidText as a MutableState so the quick-bill buttons and the text field
    // write to the same holder, while paid and change come in already computed from the last
    // value.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {

        // ── Total a cobrar ──
        Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFF285945)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Total a cobrar", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                Text(formatCurrency(totalCents), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }

        // ── Billetes rápidos (todos alineados en una fila) ──
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Billetes rapidos", color = AppColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each quick button replaces the typed amount with that bill's value instead of
                // adding to it, so tapping 5000 then 1000 leaves 1000.
                listOf(1000, 2000, 5000, 10000, 20000).forEach { amount ->
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { paidText.value = amount.toString() },
                        shape = RoundedCornerShape(8.dp),
                        color = AppColors.surfaceAlt,
                        border = BorderStroke(1.dp, AppColors.border)
                    ) {
                        Column(modifier = Modifier.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The bill label uses String.format with %,d, so the grouping
                            // separator follows the default locale.
                            Text("$${String.format("%,d", amount)}", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // ── Campo de monto recibido ──
        OutlinedTextField(
            value = paidText.value,
            onValueChange = { v -> paidText.value = v.filter { it.isDigit() || it == '.' } },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            label = { Text("Monto recibido") },
            singleLine = true, shape = RoundedCornerShape(8.dp)
        )

        // ── Vuelto / Faltante ──
        if (paid > 0) {
            // As in CashPaymentDialog, an exact payment (change 0) counts as change rather than
            // shortfall.
            val isChange = change >= 0
            val bgColor = if (isChange) {
                if (UiThemeState.themeId != AppThemeId.DARK) Color(0xFFE8F5E9) else Color(0xFF273140)
            } else {
                if (UiThemeState.themeId != AppThemeId.DARK) Color(0xFFFFEBEE) else Color(0xFF273140)
            }
            val textColor = if (isChange) Color(0xFF285945) else Color(0xFFC62828)
            Surface(shape = RoundedCornerShape(10.dp), color = bgColor) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Vuelto",
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The left label always reads "Vuelto"; a shortfall appears as "Falta" in the
                    // amount text. Pesos go back to cents with toLong, which truncates, so 10.505
                    // gives 1050.
                    Text(
                        if (isChange) formatCurrency((change * 100).toLong()) else "Falta ${formatCurrency((-change * 100).toLong())}",
                        color = textColor,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
