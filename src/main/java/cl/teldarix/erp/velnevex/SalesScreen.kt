package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.localDateChile
import java.time.LocalDate
import java.time.YearMonth

/** Ventas recientes del período elegido (el mismo que muestra PeriodNavigationBar) y su detalle. */
@Composable
internal fun SalesScreen(bootstrap: ErpBootstrap) {
    val period = remember { mutableStateOf("Dia") }
    val offset = remember { mutableStateOf(0) }
    val selected = remember { mutableStateOf<RecentSaleSummary?>(null) }
    val sales = bootstrap.overview.recentSales.filter { inPeriod(localDateChile(it.createdAt), period.value, offset.value) }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("Dia", "Semana", "Mes", "Año").forEach { p ->
                    if (period.value == p) Button(onClick = {}) { Text(p) }
                    else OutlinedButton(onClick = { period.value = p; offset.value = 0 }) { Text(p) }
                }
            }
            PeriodNavigationBar(period.value, offset.value) { offset.value = it }
            Text("${sales.size} ventas · ${formatCurrency(sales.sumOf { it.totalCents })}", fontWeight = FontWeight.Bold)
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                sales.forEach { sale ->
                    Card(Modifier.fillMaxWidth().clickable { selected.value = sale }) {
                        Text(
                            "${sale.customerName.ifBlank { "Cliente" }} · ${formatCurrency(sale.totalCents)}",
                            Modifier.padding(12.dp),
                        )
                    }
                }
            }
        }
        selected.value?.let { sale -> Column(Modifier.weight(1f)) { TeldarixSaleContent(sale) } }
    }
}

/** ¿La fecha cae en el período mostrado? Mismas ventanas que PeriodNavigationBar. */
private fun inPeriod(date: LocalDate?, period: String, offset: Int): Boolean {
    date ?: return false
    val today = LocalDate.now()
    return when (period) {
        "Dia" -> date == today.plusDays(offset.toLong())
        "Semana" -> {
            val end = today.plusWeeks(offset.toLong())
            !date.isBefore(end.minusDays(6)) && !date.isAfter(end)
        }
        "Mes" -> YearMonth.from(date) == YearMonth.now().plusMonths(offset.toLong())
        else -> date.year == today.year + offset
    }
}
