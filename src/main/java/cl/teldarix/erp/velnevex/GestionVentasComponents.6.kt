package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

// Content of the cash payment dialog: the total, quick amount buttons,
// the received amount field and the change or shortfall line.
@Composable
private fun cashPaymentContent(
    paid: Double,
    change: Double,
    totalCents: Long,
    paidText: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {

        // ── Total a cobrar ──
        Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFF285945)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Total a cobrar", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
                // totalCents is already in cents and goes to formatCurrency unscaled.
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
                // Quick amounts are whole currency units. A tap replaces the received text rather
                // than adding to it, and the plain digits written there pass the field's
                // digit-and-dot filter.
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
                            // "%,d" groups digits with the default locale's separator, so 10000
                            // may appear as "10,000" or "10.000".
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
            // Exactly zero counts as change, so an exact payment shows a zero change line instead
            // of a shortfall. The block is skipped until a positive amount is received.
            val isChange = change >= 0
            val bgColor = if (isChange) {
                // In the dark theme both branches use the same background, so only textColor tells
                // change from shortfall.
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
                    // change is in whole currency units while formatCurrency takes cents, so it is
                    // scaled by 100 and truncated toward zero. For example, 1500.0 becomes 150000,
                    // and a shortfall of -500.0 is negated to 50000 so it shows with the "Falta"
                    // prefix.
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
