/*
 * Renders one combo offer as a full-width row: a circular kind icon on the left, a middle column
 * with name, kind badge, item summary and prices, and an add button on the right. The class is
 * itself a composable function type, so a caller emits the row by invoking an instance. The icon,
 * circle colour and label are picked by combo.kind, while the badge colour and discount percentage
 * come in from the caller rather than being computed here. Tapping the button passes the row's
 * combo back through onAddCombo.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds everything one row needs, so the instance can be handed anywhere a composable lambda is
 * expected; pct is shown as given, without being checked against the two prices.
 */
internal class ComboRowContent(
    private val combo: ComboSummary,
    private val onAddCombo: (ComboSummary) -> Unit,
    private val kindColor: Color,
    private val pct: Int
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            // The 12 dp padding and the 12 dp spacing keep the icon, the text column and the
            // button apart.
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Kind icon
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(comboKindCircle(combo.kind), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon gets no content description, so screen readers skip it.
                    Icon(comboKindIcon(combo.kind), contentDescription = null, modifier = Modifier.size(20.dp), tint = CbInk)
                }

                // The weight of 1 lets the text column take all the width the icon and the button
                // leave free.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            combo.name,
                            color = CbInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The badge background is kindColor at 12% alpha, with kindColor itself as
                        // the text colour.
                        CbBadge(comboKindLabel(combo.kind), kindColor.copy(alpha = 0.12f), kindColor)
                    }
                    Text(
                        combo.itemsSummary,
                        color = CbMuted,
                        fontSize = 10.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(formatCurrency(combo.priceCents), color = CbInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // The struck-through normal price shows only when it is higher, for
                        // example 12000 against 9900; if they are equal or normal is lower, only
                        // the current price shows.
                        if (combo.normalPriceCents > combo.priceCents) {
                            Text(
                                formatCurrency(combo.normalPriceCents),
                                color = CbMuted,
                                fontSize = 10.sp,
                                textDecoration = TextDecoration.LineThrough
                            )
                        }
                        // This check is separate from the price comparison, so a positive pct
                        // still shows its badge even when no struck-through price is drawn.
                        if (pct > 0) {
                            CbBadge("-$pct%", CbGreenSoft, CbGreenText)
                        }
                    }
                }

                // Each tap calls onAddCombo with the combo this row was built with.
                CbPill(
                    "Agregar",
                    Icons.Default.Add,
                    CbOrange,
                    onClick = { onAddCombo(combo) }
                )
            }
    }
}
