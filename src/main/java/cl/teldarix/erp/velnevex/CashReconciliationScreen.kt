/*
 * Renders the end-of-shift reconciliation screen, where the cashier types the counted cash and the
 * card-terminal settlement, and each is compared with figures derived from the opening float and a
 * PaymentSummary. Every recomposition computes two separate differences: drawer cash against
 * opening plus cash sales, and terminal settlement against debit plus credit sales. Their sum
 * drives the total banner. Money moves as Long cents: typed input is whole pesos scaled by 100,
 * and fmt turns cents back into whole-peso text. Closing takes two steps, since the button only
 * opens a dialog and only the dialog's confirm button calls onCloseShift.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.absoluteValue

import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Holds all input in remembered state, so the typed values live only while this composable stays
 * in composition. onCloseShift receives the counted cash in cents and the string returned by
 * cuadreDetailNote, which is given the counted, expected, card expected and card settled amounts
 * and the notes.
 */
@Composable
fun CashReconciliationTab(
    openingCashCents: Long,
    salesSummary: PaymentSummary,
    onCloseShift: (Long, String) -> Unit
) {
    // Whole-peso digits only. The digit filter in its field keeps out signs and separators, so the
    // parsed amount is never negative.
    var actualCashText by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Set by the close button and cleared by dismiss, cancel and confirm; while true, the
    // AlertDialog at the end is shown.
    var showConfirm by remember { mutableStateOf(false) }

    // An empty field, or a digit string too long for a Long, parses to null and counts as 0. For
    // example, "1500" becomes 150000 cents.
    val actualCash = (actualCashText.toLongOrNull() ?: 0L) * 100L  // parse peso to cents
    // Only cash sales add to what the drawer should hold; debit, credit, transfer and other sales
    // are left out.
    val expected = openingCashCents + salesSummary.cashCents
    // Positive means more cash was counted than expected. For example, opening 2000000 plus cash
    // sales 5000000 gives expected 7000000, and a count of "71000" gives diff +100000.
    val diff = actualCash - expected

    val diffColor = when {
        diff > 0L -> Color(0xFF2E7D32)  // sobrante — green
        diff < 0L -> Color(0xFFC62828)  // faltante — red
        else -> AppColors.textPrimary
    }
    val diffLabel = when {
        diff > 0L -> "Sobrante"
        diff < 0L -> "Faltante"
        else -> "Cuadrado"
    }

    // ── Conciliación de la terminal de pagos (tarjeta) ────────────────────────
    // Se compara lo esperado en tarjeta (débito + crédito) contra lo liquidado
    // en la terminal.
    var cardSettledText by remember { mutableStateOf("") }
    // Parsed like the cash field. An empty terminal field counts as zero settled, so cardDiff then
    // equals minus cardExpected.
    val cardSettled = (cardSettledText.toLongOrNull() ?: 0L) * 100L
    val cardExpected = salesSummary.debitCents + salesSummary.creditCents
    val cardDiff = cardSettled - cardExpected
    // Signed sum, so a surplus on one side cancels a shortage on the other. For example, diff
    // +50000 with cardDiff -50000 gives totalDiff 0.
    val totalDiff = diff + cardDiff  // caja + tarjeta

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Cuadre de Caja", color = Color(0xFF16212B), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Reconciliacion de efectivo del turno", color = AppColors.textSecondary, fontSize = 12.sp)

        // ─── Breakdown ──────────────────────────────────────────────────────────
        CashCard("Caja inicial", openingCashCents, Color(0xFF1565C0))
        // The sub-label states the rule used at the expected calculation above, opening plus cash
        // sales.
        CashCard("Efectivo esperado", expected, Color(0xFF2E7D32), "Inicial + ventas efectivo")

        // ─── Pagos por método ───────────────────────────────────────────────────
        Text("Ventas por metodo de pago", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AppColors.surfaceAlt,
            border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.border)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PayRow("Efectivo", salesSummary.cashCents, Color(0xFF2E7D32))
                PayRow("Debito", salesSummary.debitCents, Color(0xFF1565C0))
                PayRow("Credito", salesSummary.creditCents, Color(0xFF7B1FA2))
                PayRow("Transferencia", salesSummary.transferCents, Color(0xFF00838F))
                // The four main methods are always listed, even at zero. Other payments appear
                // only when positive.
                if (salesSummary.otherCents > 0L) PayRow("Otros", salesSummary.otherCents, Color(0xFF757575))

                HorizontalDivider(color = AppColors.border)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Total ventas", fontWeight = FontWeight.Bold)
                    // Shows the summary's own total, not a sum of the rows above.
                    Text(fmt(salesSummary.totalCents), fontWeight = FontWeight.Bold)
                }
            }
        }

        // ─── Entrada del contado ────────────────────────────────────────────────
        Text("Conteo real", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

        Surface(
            shape = RoundedCornerShape(10.dp),
            color = AppColors.surfaceAlt,
            border = androidx.compose.foundation.BorderStroke(1.dp, AppColors.border)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = actualCashText,
                    onValueChange = { actualCashText = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Efectivo contado") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notas (opcional)") },
                    maxLines = 3
                )

                // ── Conciliación terminal de pagos (tarjeta) ──────────────────
                Text(
                    "Terminal de pagos (tarjeta)",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF16212B)
                )
                OutlinedTextField(
                    value = cardSettledText,
                    onValueChange = { cardSettledText = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Liquidado en terminal") },
                    leadingIcon = { Text("$") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Esperado según sistema", fontSize = 13.sp, color = AppColors.textSecondary)
                    // The debit plus credit figure the terminal settlement is checked against.
                    Text(fmt(cardExpected), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF16212B))
                }
                val cardDiffColor = when {
                    cardDiff > 0L -> Color(0xFF2E7D32)
                    cardDiff < 0L -> Color(0xFFC62828)
                    else -> AppColors.textPrimary
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        when {
                            cardDiff > 0L -> "Sobrante tarjeta (¿venta mal clasificada?)"
                            cardDiff < 0L -> "Faltante tarjeta (¿venta mal clasificada?)"
                            else -> "Tarjeta cuadrada"
                        },
                        color = cardDiffColor, fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (cardDiff == 0L) "$0" else "${if (cardDiff > 0) "+" else ""}${fmt(cardDiff)}",
                        color = cardDiffColor, fontSize = 15.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // ─── Diferencia ─────────────────────────────────────────────────────────
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = when {
                // The background follows only the cash difference; card figures do not tint this
                // panel.
                diff == 0L -> Color(0xFFE8F5E9)
                diff > 0L -> AppColors.surfaceAlt
                else -> Color(0xFFFCE4EC)
            }
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(diffLabel, color = diffColor, fontWeight = FontWeight.SemiBold)
                    Text("Diferencia", fontSize = 11.sp, color = AppColors.textSecondary)
                }
                Text(
                    if (diff == 0L) "$0" else "${if (diff > 0) "+" else ""}${fmt(diff)}",
                    color = diffColor, fontSize = 20.sp, fontWeight = FontWeight.Bold
                )
            }
        }

        // ─── Diferencia TOTAL (caja + tarjeta) ───────────────────────────────────
        if (totalDiff == 0L && diff != 0L) {
            // La diferencia de caja queda compensada por la de tarjeta
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFE3F2FD)
            ) {
                Text(
                    "La diferencia de caja se compensa con la de tarjeta",
                    modifier = Modifier.padding(12.dp),
                    fontSize = 13.sp
                )
            }
        } else {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = when {
                    // Only an exact zero total is green. Any surplus or shortage, whatever its
                    // sign, uses the same red-tinted background and red amount.
                    totalDiff == 0L -> Color(0xFFE8F5E9)
                    else -> Color(0xFFFCE4EC)
                }
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "Diferencia TOTAL (caja + tarjeta)",
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF16212B)
                    )
                    Text(
                        if (totalDiff == 0L) "$0" else "${if (totalDiff > 0) "+" else ""}${fmt(totalDiff)}",
                        fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        color = if (totalDiff == 0L) Color(0xFF2E7D32) else Color(0xFFC62828)
                    )
                }
            }
        }

        Button(
            onClick = { showConfirm = true },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = actualCashText.isNotBlank(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))
        ) { Text("Cerrar Turno", fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }

        Spacer(modifier = Modifier.height(16.dp))
    }

    // The dialog repeats the computed figures so the cashier can check them before the callback
    // fires.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Cerrar turno de caja?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Inicial: ${fmt(openingCashCents)}")
                    Text("Efectivo: ${fmt(salesSummary.cashCents)}")
                    Text("Esperado: ${fmt(expected)}")
                    Text("Contado: ${fmt(actualCash)}")
                    Text("Tarjeta esperada: ${fmt(cardExpected)} · Liquidada: ${fmt(cardSettled)}")
                    // Shows the magnitude with the label (Sobrante, Faltante or Cuadrado) carrying
                    // the sign, so a -50000 diff reads "Faltante: $500".
                    Text(
                        "$diffLabel: ${fmt(Math.abs(diff))}",
                        color = diffColor, fontWeight = FontWeight.Bold
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirm = false
                        onCloseShift(actualCash, cuadreDetailNote(actualCash, expected, cardExpected, cardSettled, notes))
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))
                ) { Text("Confirmar cierre") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * Highlight card for a single amount. The given color is used for the text and, with reduced
 * alpha, for the background and border. The optional sub line appears only when non-null.
 */
@Composable
private fun CashCard(title: String, amount: Long, color: Color, sub: String? = null) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = color.copy(alpha = 0.08f),
        border = androidx.compose.foundation.BorderStroke(1.dp, color.copy(alpha = 0.20f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.Top) {
                Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (sub != null) Text(sub, fontSize = 10.sp, color = AppColors.textSecondary)
            }
            Text(fmt(amount), color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * One payment-method line with a small color dot. A zero amount is drawn in the secondary text
 * color so empty methods recede.
 */
@Composable
private fun PayRow(label: String, cents: Long, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Surface(modifier = Modifier.size(8.dp), shape = RoundedCornerShape(4.dp), color = color) {}
            Text(label, fontSize = 13.sp)
        }
        Text(
            fmt(cents), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            color = if (cents > 0L) AppColors.textPrimary else AppColors.textSecondary
        )
    }
}

/**
 * Formats cents as whole pesos. Integer division drops the fractional cents, so 199 shows as "$1"
 * and -12345 as "-$123". The %,d grouping separator comes from the default locale, so 1234567
 * cents reads "$12,345" where that separator is a comma.
 */
private fun fmt(cents: Long): String {
    val f = String.format("%,d", cents.absoluteValue / 100)
    // The sign is placed before the currency symbol because the formatted number was built from
    // the absolute value.
    return if (cents < 0L) "-\$$f" else "\$$f"
}
