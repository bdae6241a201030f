/*
 * Renders the item detail of a recent sale as a four-column table: a bold header row, a thin
 * divider, then one row per item with name, quantity, unit price and total. The header texts use
 * the same fixed widths as the item cells (50, 64 and 64 dp). The product column takes the
 * remaining width through weight(1f), so headers and values line up. Bulk items (isGranel) get an
 * accent-coloured quantity with their weight unit and a small tag drawn by SaleItemTag, whose
 * background follows UiThemeState.themeId.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatQty
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

@Composable
fun TeldarixSaleContent(sale: RecentSaleSummary) {
    // Vertical gap applied by spacedBy between the header, the divider and every item row (or the
    // placeholder).
    val ItemSpacing = 6.dp

    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(ItemSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Producto", modifier = Modifier.weight(1f), color = AppColors.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // These widths must stay equal to the quantity, unit price and total cells in each
            // item row, or the columns drift out of alignment.
            Text("Cant", modifier = Modifier.width(50.dp), color = AppColors.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
            Text("P. unit", modifier = Modifier.width(64.dp), color = AppColors.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
            Text("Total", modifier = Modifier.width(64.dp), color = AppColors.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        }
        HorizontalDivider(color = AppColors.border, thickness = 0.5.dp)

        // With no items the header and divider still show, followed by a single placeholder line
        // instead of rows.
        if (sale.items.isEmpty()) {
            Text("Sin detalle de items", color = AppColors.textSecondary, fontSize = 11.sp)
        } else {
            sale.items.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A blank name falls back to "Item". Single-line ellipsis keeps long names
                        // from wrapping and growing the row height.
                        Text(item.productName.ifBlank { "Item" }, color = AppColors.textPrimary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // Only non-blank summaries are drawn, so items without options keep a
                        // single text line.
                        if (item.optionSummary.isNotBlank()) {
                            Text(item.optionSummary, color = AppColors.textSecondary, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                        if (item.isGranel) {
                            // The tag background is picked from the theme at composition: one
                            // colour for the dark theme, another for any other theme.
                            Surface(modifier = Modifier.padding(top = 2.dp), shape = RoundedCornerShape(4.dp), color = Color(if (UiThemeState.themeId == AppThemeId.DARK) 0xFF1B2129 else 0xFFFFF3EB)) {
                                SaleItemTag(item)
                            }
                        }
                    }
                    // Bulk items show their weight unit, defaulting to "kg" when blank; other
                    // items always show "ud" whatever weightUnit holds. For example, a bulk item
                    // with a blank unit ends in "kg".
                    Text(
                        text = "${formatQty(item.quantity)} ${if (item.isGranel) item.weightUnit.ifBlank { "kg" } else "ud"}",
                        modifier = Modifier.width(50.dp),
                        color = if (item.isGranel) AppColors.accent else AppColors.textSecondary,
                        fontSize = 11.sp,
                        fontWeight = if (item.isGranel) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.End
                    )
                    // Prices arrive in cents and are formatted by formatCurrency. The total on the
                    // next line is shown as stored, not recomputed from quantity times unit price.
                    Text(formatCurrency(item.unitPriceCents), modifier = Modifier.width(64.dp), color = AppColors.textSecondary, fontSize = 11.sp, textAlign = TextAlign.End)
                    Text(formatCurrency(item.totalPriceCents), modifier = Modifier.width(64.dp), color = AppColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
                }
            }
        }
    }
}

/** Marca de una línea vendida a granel, con su unidad de peso. */
@Composable
private fun SaleItemTag(item: SaleDetailItem) {
    // Uses the same "kg" fallback as the quantity cell, so the tag and the quantity show the same
    // unit.
    Text("A granel · ${item.weightUnit.ifBlank { "kg" }}", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = AppColors.accent, fontSize = 10.sp)
}
