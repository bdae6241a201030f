/*
 * Renders the floating action menu that opens over a tapped table on the canvas, plus the money,
 * elapsed-time and status-color helpers it relies on. TableQuickActionPopup reads the table and
 * its optional order, picks which rows to show from the order's flags and the grouping arguments,
 * and reports every choice through callbacks instead of changing any data itself. Its only local
 * state is whether the inline status list is expanded. ActItem draws each action row, while
 * formatCLP, formatElapsed and statusColorFor turn raw cents, a start timestamp and a status into
 * display text and colors.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Floating quick-action popup for a selected table.
 * Appears near the tapped table.
 */
@Composable
fun TableQuickActionPopup(
    table: CanvasTable,
    order: TableOrder?,
    onChangeStatus: (TableStatus) -> Unit,
    onAddProduct: () -> Unit,
    onSendToKitchen: () -> Unit,
    onCharge: () -> Unit,
    onViewOrder: () -> Unit,
    onDismiss: () -> Unit,
    grouped: Boolean = false,
    onGroup: () -> Unit = {},
    onUngroup: (() -> Unit)? = null,
) {
    // Position the popup to the right of the table
    val popupX = table.x.toInt() + 70
    // Popup offsets are in pixels, so the table's coordinates are truncated to Int and shifted 70
    // px right and 20 px down from TopStart; a table at (100.7, 40.2) opens at (170, 60).
    val popupY = table.y.toInt() + 20

    // Remembered without keys, so the expanded state survives recompositions while the popup stays
    // shown and starts collapsed whenever the popup is newly composed.
    var showStatusMenu by remember { mutableStateOf(false) }

    // focusable = true lets the popup take focus, so back presses and outside taps reach
    // onDismissRequest; the popup stays visible until the caller stops composing it.
    Popup(
        onDismissRequest = onDismiss,
        offset = IntOffset(popupX, popupY),
        alignment = Alignment.TopStart,
        properties = PopupProperties(focusable = true),
    ) {
        // Clamped to 220–280 dp wide, so long names or totals wrap rather than stretching the
        // card.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            border = BorderStroke(1.dp, AppColors.border),
            shadowElevation = 12.dp,
            modifier = Modifier.widthIn(min = 220.dp, max = 280.dp),
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Header
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column {
                        Text(
                            text = table.name,
                            color = Color(0xFF16212B),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Label and color both come from the same TableStatus, so this line
                        // matches the dot colors in the status list below.
                        Text(
                            text = table.status.label,
                            color = statusColorFor(table.status),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Closing uses the same callback as an outside tap, leaving the caller a
                    // single dismissal path.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Default.Close, "Cerrar", modifier = Modifier.size(14.dp), tint = AppColors.textSecondary)
                    }
                }

                // Order summary (if any)
                if (order != null && !order.isEmpty) {
                    // The summary appears only for a non-null order whose isEmpty is false; an
                    // empty order shows the menu alone.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = AppColors.surfaceAlt,
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                                Text("${order.itemCount} items", color = AppColors.textSecondary, fontSize = 11.sp)
                                // Elapsed time is computed when this composable runs, so it
                                // changes only when the popup recomposes.
                                Text(formatElapsed(order.openedAt), color = Color(0xFFE2A93B), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            }
                            // subtotalCents goes through formatCLP, which drops the sub-peso part,
                            // so 1,234,599 cents displays as $12,345 under an English locale.
                            Text(
                                "Total: ${formatCLP(order.subtotalCents)}",
                                color = Color(0xFF16212B),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // A covers count of zero or less hides the diners line instead of
                            // showing a zero.
                            if (order.covers > 0) {
                                Text("${order.covers} comensales", color = Color(0xFF999999), fontSize = 10.sp)
                            }
                        }
                    }
                }

                HorizontalDivider(color = AppColors.border, modifier = Modifier.padding(vertical = 4.dp))

                // Menu items
                ActItem(
                    icon = Icons.Default.SyncAlt,
                    label = "Cambiar estado",
                    iconTint = AppColors.accent,
                    onClick = { showStatusMenu = !showStatusMenu },
                )

                // Inline status menu
                if (showStatusMenu) {
                    Column(
                        modifier = Modifier.padding(start = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // One row per TableStatus constant in declaration order; the current
                        // status is tinted and bold but still clickable, so choosing it again
                        // still fires onChangeStatus.
                        TableStatus.entries.forEach { st ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // The list does not collapse or dismiss after a choice;
                                    // showStatusMenu stays true until the row above is tapped
                                    // again or the popup leaves composition.
                                    onChangeStatus(st)
                                },
                                shape = RoundedCornerShape(8.dp),
                                color = if (table.status == st) Color(0xFFFFF5EB) else Color.Transparent,
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .background(statusColorFor(st), CircleShape),
                                    )
                                    Text(
                                        st.label,
                                        color = if (table.status == st) statusColorFor(st) else AppColors.textSecondary,
                                        fontSize = 12.sp,
                                        fontWeight = if (table.status == st) FontWeight.Bold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }
                }

                ActItem(
                    icon = Icons.Default.AddCircle,
                    label = "Agregar producto",
                    iconTint = Color(0xFF36B85A),
                    onClick = onAddProduct,
                )

                // Enviar a cocina needs a non-empty order with items that need preparation and
                // that has not been sent yet; once sentToKitchen is true the badge below shows
                // instead, so the two never appear together.
                if (order != null && !order.isEmpty && order.hasPreparedItems && !order.sentToKitchen) {
                    ActItem(
                        icon = Icons.Default.Send,
                        label = "Enviar a cocina",
                        iconTint = Color(0xFFE65100),
                        onClick = onSendToKitchen,
                    )
                }
                if (order != null && !order.isEmpty && order.sentToKitchen) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFE8F5E9),
                    ) {
                        Text(
                            "Enviado a cocina",
                            color = Color(0xFF36B85A),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(4.dp),
                        )
                    }
                }

                // Ver detalle follows the same condition as the summary, so it is hidden when
                // there is nothing to list.
                if (order != null && !order.isEmpty) {
                    ActItem(
                        icon = Icons.Default.Receipt,
                        label = "Ver detalle",
                        iconTint = Color(0xFF378ADD),
                        onClick = onViewOrder,
                    )
                }

                HorizontalDivider(color = AppColors.border)

                // This condition is the exact negation of the next one, so exactly one grouping
                // row shows: grouped with an onUngroup callback gives Desagrupar, and every other
                // mix, including grouped with a null onUngroup, gives Agrupar mesas.
                if (!grouped || onUngroup == null) {
                    ActItem(
                        icon = Icons.Default.Link,
                        label = "Agrupar mesas",
                        iconTint = Color(0xFF7C3AED),
                        onClick = onGroup,
                    )
                }
                if (grouped && onUngroup != null) {
                    ActItem(
                        icon = Icons.Default.LinkOff,
                        label = "Desagrupar",
                        iconTint = Color(0xFF7C3AED),
                        onClick = onUngroup,
                    )
                }

                HorizontalDivider(color = AppColors.border)

                // Cobrar is shown unconditionally, even with a null or empty order, so onCharge
                // receives taps in both cases.
                ActItem(
                    icon = Icons.Default.Payment,
                    label = "Cobrar",
                    iconTint = Color(0xFF285945),
                    fontWeight = FontWeight.Bold,
                    onClick = onCharge,
                )
            }
        }
    }
}

/**
 * One tappable action row; the whole row is the click target. A null fontWeight leaves the weight
 * to Text's default, and the icon has no content description because the label already names the
 * action.
 */
@Composable
private fun ActItem(
    icon: ImageVector,
    label: String,
    iconTint: Color,
    fontWeight: FontWeight? = FontWeight.Medium,
    onClick: () -> Unit,
) {
    // clickable sits on the Surface's full-width modifier, outside the Row's padding, so the
    // padded margin around icon and text also takes the tap.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = Color.Transparent,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconTint)
            // weight(1f) gives the label all the width left after the 18 dp icon and 10 dp gap.
            Text(
                label,
                color = AppColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = fontWeight,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// ── Utilities ──────────────────────────────────────

fun formatCLP(cents: Long): String {
    // Integer division truncates toward zero, so cents below a whole peso are dropped: 150 cents
    // becomes 1.
    val n = cents / 100
    // %,d inserts the default locale's grouping separator, so 12345 reads 12,345 under an English
    // locale and 12.345 under a Spanish one.
    val s = "%,d".format(n)
    // The first $ is a literal sign and $s interpolates the grouped number, giving $12,345.
    return "$$s"
}

/**
 * Turns an epoch-milliseconds start time into a coarse duration label measured against the device
 * clock.
 */
fun formatElapsed(startTimeMs: Long): String {
    val elapsed = System.currentTimeMillis() - startTimeMs
    // Whole minutes by integer division: 5,000,000 ms elapsed gives 83 minutes, split below into 1
    // hour and 23 minutes.
    val m = elapsed / 60000
    val h = m / 60
    val mn = m % 60
    // Hours appear only once at least one has passed, so 83 minutes yields 1h 23m, 45 minutes
    // yields 45m, and under a minute yields 0m.
    return if (h > 0) "${h}h ${mn}m" else "${mn}m"
}

/**
 * A when with no else must cover every TableStatus constant, so a new status will not compile
 * until it gets a color here; the popup header, the status dots and the selected status label all
 * take their colors from this mapping.
 */
fun statusColorFor(s: TableStatus): Color = when (s) {
    TableStatus.AVAILABLE -> Color(0xFF378ADD)
    TableStatus.OCCUPIED  -> Color(0xFFC62828)
    TableStatus.RESERVED  -> Color(0xFFD85A30)
    TableStatus.BILLED    -> Color(0xFF36B85A)
    TableStatus.SOON      -> Color(0xFFE2A93B)
}
