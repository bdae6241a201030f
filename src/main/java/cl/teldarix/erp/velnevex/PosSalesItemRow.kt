/*
 * Renders one row of a point-of-sale selection list: a thumbnail or fallback icon, the item name
 * with a price line, and minus and plus buttons around a quantity label. The row reads its
 * quantity from `qty` and writes changes back by replacing the whole list held in the shared
 * `selectedItems` state. It finds its entry in that list by item name. For bulk (`isGranel`) items
 * the quantity is in grams, shown in kg from 1000 upwards; for other items it is a plain count.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrencyClp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

import coil3.compose.AsyncImage

/**
 * Both callbacks compute the new quantity from `qty`, not from the stored pair, so `qty` must
 * match this item's entry in `selectedItems`.
 */
@Composable
internal fun PosSalesItemRow(
    resolvedImageUrl: String,
    item: InventoryItemSummary,
    qty: Int,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 40 dp rounded square with a border-coloured background shows behind the image and
        // around the smaller fallback icon.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(AppColors.border, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Empty or whitespace-only URLs skip image loading and show the inventory icon
            // instead.
            if (resolvedImageUrl.isNotBlank()) {
                AsyncImage(
                    model = resolvedImageUrl,
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Inventory,
                    contentDescription = item.name,
                    modifier = Modifier.size(18.dp),
                    tint = AppColors.textSecondary
                )
            }
        }
        // The weight lets the text column take the width left over, which pushes the buttons to
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.name, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            // The price comes from `priceCents` through `formatCurrencyClp`. For bulk items the
            // weight is appended, e.g. qty 750 gives "· 750g" and qty 1500 gives "· 1.5kg".
            val priceText = if (item.isGranel) {
                val formatted = formatCurrencyClp(item.priceCents)
                // Dividing by 1000.0 yields a Double, so exactly 2000 g prints as "2.0kg".
                if (qty >= 1000) "$formatted · ${qty / 1000.0}kg" else "$formatted · ${qty}g"
            } else "${formatCurrencyClp(item.priceCents)} c/u"
            Text(priceText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keying `remember` on `item` and `qty` rebuilds the lambda whenever either changes,
            // so it never computes from a stale captured quantity.
            val onRemove = remember(item, qty) {
                {
                    // Bulk items shrink in 250 g steps, unit items one by one; at one step or less the
                    // entry is removed. The entry is found by name, so the first entry with an equal
                    // name is the one changed.
                    val idx = selectedItems.value.indexOfFirst { it.first.name == item.name }
                    // If no entry carries this name, the tap does nothing.
                    if (idx >= 0) {
                        val step = if (item.isGranel) 250 else 1
                        // For bulk items, 500 becomes 250, and 250 is removed because it is not
                        // above the 250 step. For unit items, 1 is removed. A copied list is
                        // assigned so the state receives a new value.
                        selectedItems.value = selectedItems.value.toMutableList().apply { if (qty > step) set(idx, Pair(item, qty - step)) else removeAt(idx) }
                    }
                }
            }
            Button(
                onClick = onRemove,
                modifier = Modifier.size(26.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("−", fontSize = 16.sp)
            }
            // Uses the same grams/kilograms rule as the price line, without the price.
            val qtyLabel = if (item.isGranel) {
                if (qty >= 1000) "${qty / 1000.0}kg" else "${qty}g"
            } else "$qty"
            // The minimum width keeps a one-digit count from giving the label less than 20 dp.
            Text(qtyLabel, modifier = Modifier.widthIn(min = 20.dp), fontWeight = FontWeight.Bold)
            // Keyed the same way as `onRemove`, so the captured `qty` stays current.
            val onAdd = remember(item, qty) {
                {
                    // Bulk items grow in 250 g steps, unit items one by one
                    val idx = selectedItems.value.indexOfFirst { it.first.name == item.name }
                    if (idx >= 0) {
                        val step = if (item.isGranel) 250 else 1
                        // No upper limit is applied. A bulk quantity of 750 becomes 1000 and then
                        // shows as "1.0kg".
                        selectedItems.value = selectedItems.value.toMutableList().apply { set(idx, Pair(item, qty + step)) }
                    }
                }
            }
            Button(
                onClick = onAdd,
                modifier = Modifier.size(26.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D4A)),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("+", fontSize = 16.sp)
            }
        }
    }
}
