/*
 * Renders one line of a table-sale selection: the item name and unit price on the left, and a
 * minus button, the current quantity and a plus button on the right. Items flagged as granel show
 * their quantity with a g or kg suffix, and other items show a plain count with the price marked
 * c/u. The button handlers come from TableSaleItemDecrease and TableSaleItemIncrease, which
 * receive the shared selectedItems state along with this row's item and quantity.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * qty is displayed as given. For granel items it is read as a count in grams, and for other items
 * as a count of units.
 */
@Composable
internal fun TableSaleItemRow(
    item: InventoryItemSummary,
    qty: Int,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the name column take all the width the buttons leave free, so a long
        // name is cut off with an ellipsis instead of pushing the buttons out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = if (item.isGranel) {
                    // At 1000 or more the amount is divided by 1000.0, so 1500 shows as 1.5kg and
                    // 1000 as 1.0kg, while 999 stays 999g.
                    if (qty >= 1000) {
                        "${formatCurrency(item.priceCents)} · ${qty / 1000.0}kg"
                    } else {
                        "${formatCurrency(item.priceCents)} · ${qty}g"
                    }
                } else {
                    "${formatCurrency(item.priceCents)} c/u"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The handler is keyed only on item and qty, so it is rebuilt after each quantity
            // change and always carries the current values.
            val onDecrease = remember(item, qty) { TableSaleItemDecrease(item, qty, selectedItems) }
            Button(
                onClick = onDecrease,
                modifier = Modifier.size(26.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                contentPadding = PaddingValues(0.dp)
            ) { Text("-", fontWeight = FontWeight.Bold) }
            // This uses the same gram and kilogram split as the price line, so both labels switch
            // units at the same threshold.
            val qtyText = if (item.isGranel) {
                if (qty >= 1000) {
                    "${qty / 1000.0}kg"
                } else {
                    "${qty}g"
                }
            } else {
                "$qty"
            }
            // The minimum width keeps a one-digit quantity from letting the buttons sit right next
            // to each other.
            Text(qtyText, fontWeight = FontWeight.Bold, modifier = Modifier.widthIn(min = 20.dp))
            // The arguments are in a different order here than in TableSaleItemDecrease, with
            // selectedItems first.
            val onIncrease = remember(item, qty) { TableSaleItemIncrease(selectedItems, item, qty) }
            Button(
                onClick = onIncrease,
                modifier = Modifier.size(26.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D4A)),
                contentPadding = PaddingValues(0.dp)
            ) { Text("+", fontWeight = FontWeight.Bold) }
        }
    }
}
