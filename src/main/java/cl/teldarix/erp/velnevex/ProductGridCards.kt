package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency
import coil3.compose.AsyncImage

/** An image path of the API as a full URL; blank stays blank. */
internal fun resolveImageUrl(apiBaseUrl: String, url: String): String = when {
    url.isBlank() || url.startsWith("http") -> url
    else -> normalizeApiBaseUrl(apiBaseUrl).substringBefore("/api/") + "/" + url.trimStart('/')
}

/** Tile of an inventory item in the sale grid: tap adds one, then − / + change the count. */
@Composable
internal fun ProductGridCard(
    item: InventoryItemSummary,
    qty: Int,
    apiBaseUrl: String,
    onAdd: () -> Unit,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().clickable(onClick = if (qty == 0) onAdd else onIncrement)) {
        val imageUrl = resolveImageUrl(apiBaseUrl, item.imageUrl)
        if (imageUrl.isNotBlank()) {
            AsyncImage(imageUrl, item.name, Modifier.fillMaxWidth().height(72.dp), contentScale = ContentScale.Crop)
        }
        SaleItemContent(item)
        if (qty > 0) QtyStepper(qty, onIncrement, onDecrement)
    }
}

/** Tile of a prepared product: tap chooses it (its options), then − / + change the count. */
@Composable
internal fun PreparedProductGridCard(
    product: PreparedProductSummary,
    qty: Int,
    onSelect: () -> Unit,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onSelect)) {
        Column(Modifier.padding(10.dp)) {
            Text(product.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(formatCurrency(product.salePriceCents), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        }
        if (qty > 0) QtyStepper(qty, onIncrement, onDecrement)
    }
}

@Composable
private fun QtyStepper(qty: Int, onIncrement: () -> Unit, onDecrement: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onDecrement) { Text("−") }
        Text("$qty", fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = onIncrement) { Text("+") }
    }
}
