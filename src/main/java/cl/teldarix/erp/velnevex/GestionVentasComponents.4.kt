package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState
import kotlinx.coroutines.launch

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
    // Negative subtotals are clamped to 0, which hides the Subtotal row because that row needs a
    // value above 0.
    val subtotalCents = (sale.subtotalCents).coerceAtLeast(0L)
    val taxCents = sale.taxCents
    // The discount is not stored on the sale. It is derived as the sum of line totals minus the
    // sale total, and only when that is positive. For example, lines of 12000 and 3000 against a
    // total of 13500 give a 1500 discount. If the total is equal to or above the line sum, the
    // discount is 0 and its row is hidden. With no item lines, there is nothing to compare, so it
    // is also 0.
    val discountCents = if (sale.items.isNotEmpty()) {
        val fromItems = sale.items.sumOf { it.totalPriceCents }
        val diff = fromItems - sale.totalCents
        if (diff > 0) diff else 0L
    } else 0L

    var printing by remember { mutableStateOf(false) }
    var printResult by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(8.dp)) {
                    Text("Cerrar")
                }
                // The button stays disabled while printing is true, so a second tap cannot start
                // another launch. A new tap clears printResult, which hides the previous result
                // panel.
                Button(
                    onClick = {
                        printing = true
                        printResult = null
                        ErpIo.scope.launch {
                            printing = false
                        }
                    },
                    enabled = !printing,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16212B))
                ) {
                    // While printing, the spinner replaces both the icon and the label, and the
                    // button keeps its size.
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
                // Only the last 6 characters of the id are shown, uppercased. An id shorter than 6
                // characters is shown whole.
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
                            // A blank customer is shown as "General". The payment and salesperson
                            // rows below show a dash instead.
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
                            // The site name is shown as-is, even when it is blank.
                            Text(sale.siteName, fontSize = 12.sp)
                        }
                    }
                }

                // The barcode strip is only added for a non-blank barcode.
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
                    // The heading colour follows the dark theme. The table surface below keeps a
                    // fixed light background in both themes.
                    Text("Detalle", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        color = Color(if (UiThemeState.themeId == AppThemeId.DARK) 0xFFE7EDF3 else 0xFF16212B))
                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFAFAFA),
                        border = BorderStroke(1.dp, AppColors.border)) {
                        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Table header
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.SpaceBetween) {
                                // The product column takes the remaining width. The fixed 36/60/60
                                // dp widths must match the item rows below so the columns line up.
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
                                    // A blank product name is shown as "Item". Long names are cut
                                    // to one line with an ellipsis so the fixed-width columns keep
                                    // their place.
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
                    // With no item lines loaded, only the stored item count is shown. In that case
                    // the discount is always 0.
                    Text("${sale.itemCount} artículo(s)", fontSize = 12.sp, color = AppColors.textSecondary)
                }

                HorizontalDivider(color = AppColors.border)

                // Totals
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Subtotal, tax and discount rows each appear only when their amount is above
                    // 0. The Total row below is always shown.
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
                            // The rate in this label is fixed text. The amount shown is taxCents
                            // as stored on the sale, not computed from the subtotal.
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
                // Statuses other than PAID, FULFILLED and CANCELLED fall back to the neutral
                // surface here, to the else colour for the text, and to the raw status string as
                // the label.
                val statusBg = when (sale.status) {
                    "PAID", "FULFILLED" -> if (themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFE8F5E9)
                    "CANCELLED" -> if (themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFFFEBEE)
                    else -> AppColors.surfaceAlt
                }
                // The foreground colours do not depend on the theme. Only the backgrounds above
                // change with it.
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
                    // This footer shows the last 8 characters of the id as stored, not uppercased,
                    // unlike the 6-character title.
                    Text("ID: ${sale.id.takeLast(8)}", fontSize = 10.sp,
                        color = AppColors.textSecondary, fontFamily = FontFamily.Monospace)
                }

                // Print result
                if (printResult != null) {
                    // Success is decided only by whether the message contains "reimpresa". Any
                    // other text, including an empty one, is drawn with the warning icon and error
                    // colours.
                    val success = printResult!!.contains("reimpresa")
                    // In the dark theme both backgrounds are the same colour, so only the icon and
                    // text colour tell success from error.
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
