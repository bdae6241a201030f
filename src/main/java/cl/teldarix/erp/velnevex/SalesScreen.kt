/*
 * Shows the recent sales from the bootstrap overview, filtered on the device to a day, week, month
 * or year window that can be stepped back or forward, with a count and total above the list.
 * Tapping a sale opens a detail pane whose buttons open dialogs through the single `dialog` string
 * state: reprint, void, the post-void confirmation and the credit note. The void and credit-note
 * paths run in the composable's coroutine scope, share the `loading` flag and write their outcome
 * to `result`. The credit-note path calls onRefresh when it finishes.
 */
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.localDateChile
import cl.teldarix.erp.core.ui.format.nowChile
import java.time.LocalDate
import kotlinx.coroutines.launch
import java.time.YearMonth

/** Ventas recientes del período elegido (el mismo que muestra PeriodNavigationBar) y su detalle. */
@Composable
internal fun SalesScreen(bootstrap: ErpBootstrap, apiBaseUrl: String, businessId: String, onRefresh: () -> Unit) {
    // Period key read by inPeriod; any value other than Dia, Semana or Mes is treated as a year.
    val period = remember { mutableStateOf("Dia") }
    // Steps away from the current period: 0 is the current one, -1 the one before, so Mes with -1
    // in March means February.
    val offset = remember { mutableStateOf(0) }
    // Sale shown in the right-hand pane; it is null until a card is tapped, and nothing here sets
    // it back to null, so the pane stays once shown.
    val selected = remember { mutableStateOf<RecentSaleSummary?>(null) }
    // Which dialog is open: empty for none, or reprint, void, voided or credit; every dismiss
    // resets it to empty.
    val dialog = remember { mutableStateOf("") }
    // Busy flag shared by the void and credit-note dialogs, set before each launch and passed to
    // them as their loading parameter.
    val loading = remember { mutableStateOf(false) }
    // Sale the void dialog acts on, held apart from selected; after voidSale, a null here together
    // with a result containing anulada is taken as success.
    val voidTarget = remember { mutableStateOf<RecentSaleSummary?>(null) }
    // Outcome message of the last void or credit note, shown under the action buttons while not
    // blank.
    val result = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val token = bootstrap.login.accessToken
    // Business name printed on a reprinted receipt; empty when businessId is not in the list.
    val businessName = bootstrap.businesses.firstOrNull { it.stableId == businessId }?.name.orEmpty()
    // Recomputed on every recomposition from the bootstrap, so a change of period or offset needs
    // no reload; a sale whose date comes back null is dropped by inPeriod.
    val sales = bootstrap.overview.recentSales.filter { inPeriod(localDateChile(it.createdAt), period.value, offset.value) }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The current period's button is filled and does nothing; choosing another resets
                // offset to 0, so the new period opens on the present one.
                listOf("Dia", "Semana", "Mes", "Año").forEach { p ->
                    if (period.value == p) Button(onClick = {}) { Text(p) }
                    else OutlinedButton(onClick = { period.value = p; offset.value = 0 }) { Text(p) }
                }
            }
            // The bar only reports a new offset; the filtering itself happens in inPeriod.
            PeriodNavigationBar(period.value, offset.value) { offset.value = it }
            // Count and sum cover only the filtered sales and are in cents, e.g. sales of 150000
            // and 50000 give 200000 to formatCurrency.
            Text("${sales.size} ventas · ${formatCurrency(sales.sumOf { it.totalCents })}", fontWeight = FontWeight.Bold)
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                sales.forEach { sale ->
                    Card(Modifier.fillMaxWidth().clickable { selected.value = sale }) {
                        // A blank customer name shows the generic Cliente label.
                        Text(
                            "${sale.customerName.ifBlank { "Cliente" }} · ${formatCurrency(sale.totalCents)}",
                            Modifier.padding(12.dp),
                        )
                    }
                }
            }
        }
        // The detail column and all four dialogs exist only while a sale is selected.
        selected.value?.let { sale ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TeldarixSaleContent(sale)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { dialog.value = "reprint" }) { Text("Reimprimir boleta") }
                    // Cancelled sales get no void button; voidTarget is set here so the dialog
                    // keeps its sale even if another card is tapped.
                    if (sale.status != "CANCELLED") OutlinedButton(onClick = { voidTarget.value = sale; dialog.value = "void" }) { Text("Anular venta") }
                    OutlinedButton(onClick = { dialog.value = "credit" }) { Text("Nota de crédito") }
                }
                if (result.value.isNotBlank()) Text(result.value)
            }
            when (dialog.value) {
                "reprint" -> ReprintReceiptDialog(sale, businessName, apiBaseUrl, token, businessId, onDismiss = { dialog.value = "" })
                "void" -> voidTarget.value?.let { target ->
                    VoidSaleDialog(target, onDismiss = { dialog.value = "" }, onConfirm = { reason, _, _, _ ->
                        loading.value = true
                        scope.launch {
                            // voidSale gets the state holders themselves; the next line decides
                            // what to show from what it leaves in voidTarget and result.
                            voidSale(target, reason, onRefresh, apiBaseUrl, token, loading, voidTarget, result)
                            // Only a cleared voidTarget plus a message containing anulada opens
                            // the voided confirmation; any other outcome just closes the dialog
                            // and leaves the message under the buttons.
                            dialog.value = if (voidTarget.value == null && result.value.contains("anulada")) "voided" else ""
                        }
                    }, loading = loading.value)
                }
                "voided" -> VoidSaleResultDialog(onDismiss = { dialog.value = "" })
                "credit" -> SaleCreditNoteDialog(
                    sale,
                    sale.items.mapIndexed { i, item ->
                        RecentSaleItemSummary("${sale.id}-$i", item.productName, item.quantity, item.unitPriceCents, item.totalPriceCents)
                    },
                    onDismiss = { dialog.value = "" },
                    onConfirm = { ids ->
                        loading.value = true
                        scope.launch {
                            // The chosen lines go back into stock, found in the inventory by name.
                            val back = sale.items.filterIndexed { i, _ -> "${sale.id}-$i" in ids }
                            // runCatching wraps the whole loop, so the first failing adjustment
                            // stops the remaining ones and its message becomes the result; the
                            // success text counts every chosen line, those with no inventory match
                            // included.
                            result.value = runCatching {
                                back.forEach { item ->
                                    val stock = bootstrap.overview.inventorySnapshot.firstOrNull { it.name == item.productName } ?: return@forEach
                                    // The quantity is rounded to a whole number first, so 1.5
                                    // becomes 2; the reason text carries the sale id.
                                    ErpApi.adjustInventory(apiBaseUrl, token, businessId, stock.id, Math.round(item.quantity), "Nota de crédito venta ${sale.id}")
                                }
                            }.fold({ "Inventario ingresado: ${back.size} producto(s)" }, { "Error: ${it.message}" })
                            // Runs after success and failure alike: the flag drops, the dialog
                            // closes and onRefresh is called.
                            loading.value = false
                            dialog.value = ""
                            onRefresh()
                        }
                    },
                    loading = loading.value,
                )
            }
        }
    }
}

/** ¿La fecha cae en el período mostrado? Mismas ventanas que PeriodNavigationBar. */
private fun inPeriod(date: LocalDate?, period: String, offset: Int): Boolean {
    // A sale with no date never falls in any period.
    date ?: return false
    // The sales' dates are Chile dates, so "today" is too.
    val today = nowChile().toLocalDate()
    // Dia compares the exact day, today moved by offset days, so -1 is yesterday.
    return when (period) {
        "Dia" -> date == today.plusDays(offset.toLong())
        "Semana" -> {
            // Semana is a rolling seven days ending on today moved by whole weeks, not a calendar
            // week: offset -1 covers today-13 through today-7, both ends included by the negated
            // before and after checks.
            val end = today.plusWeeks(offset.toLong())
            // Mes compares whole calendar months through YearMonth, so -1 from January matches
            // December of the year before; any other period compares years, -1 being all of last
            // year.
            !date.isBefore(end.minusDays(6)) && !date.isAfter(end)
        }
        "Mes" -> YearMonth.from(date) == YearMonth.from(today).plusMonths(offset.toLong())
        else -> date.year == today.year + offset
    }
}
