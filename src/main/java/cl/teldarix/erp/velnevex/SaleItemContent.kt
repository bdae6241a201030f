/*
 * Renders one sale item as a padded card body: the name on a single line, then a row with the
 * price on the left and the stock with its unit on the right.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatStock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SaleItemContent(item: InventoryItemSummary) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Long names are cut to one line with an ellipsis instead of wrapping, so every item's
        // name takes one line.
        Text(
            text = item.name,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        // SpaceBetween pushes price and stock to opposite edges of the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Price is held in cents and formatted by formatCurrency.
            Text(
                text = formatCurrency(item.priceCents),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            // Granel items show stock in weightUnit, others in unit; the stock number itself goes
            // through formatStock.
            Text(
                text = "Stock: ${formatStock(item.stock)} ${if (item.isGranel) item.weightUnit else item.unit}",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
