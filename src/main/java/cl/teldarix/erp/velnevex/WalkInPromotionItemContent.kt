/*
 * Draws one promotion row for a walk-in sale: an offer icon, the promotion's name and short label,
 * an optional payment-method note, an optional description and a trailing control. The caller
 * decides `applied` and `paymentAllowed`. Both controls send the same promotion back through
 * `onTogglePromo`, so the caller defines what a toggle does.
 */
package cl.teldarix.erp.velnevex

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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WalkInPromotionItem(
    promo: Promotion,
    applied: Boolean,
    paymentAllowed: Boolean,
    paymentMethod: String,
    onTogglePromo: (Promotion) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(42.dp).background(CbMint, CircleShape), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.LocalOffer, null, Modifier.size(20.dp), tint = CbInk)
        }
        // `weight(1f)` gives the text column all width left after the icon and control, so long
        // names do not push the trailing control off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(promo.name, color = CbInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(promoShortLabel(promo), color = CbGreenText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The payment note appears only when the promotion lists payment-method discounts;
            // promotions without them show no note.
            if (promo.paymentMethodDiscounts.isNotEmpty()) {
                // Readable label of the selected payment method, falling back to its raw value
                val requiredLabel = PromotionPaymentMethodOptions.firstOrNull { it.first == paymentMethod }?.second ?: paymentMethod
                Text(
                    text = if (paymentAllowed) {
                        "Descuento para $requiredLabel"
                    } else {
                        // With two accepted methods this reads "Usa A o B para aplicar", using
                        // each method's readable label.
                        val accepted = promo.paymentMethodDiscounts.joinToString(" o ") { PromotionPaymentMethodLabel(it) }
                        "Usa $accepted para aplicar"
                    },
                    color = if (paymentAllowed) CbMuted else CbDanger,
                    fontSize = 10.sp,
                    maxLines = 2
                )
            }
            // Blank descriptions are skipped, and longer ones are cut to one ellipsized line.
            if (promo.description.isNotBlank()) Text(promo.description, color = CbMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // `applied` is checked first, so an applied promotion keeps its removable pill even when
        // `paymentAllowed` is false. A promotion that is neither applied nor allowed gets no
        // control at all.
        if (applied) {
            CbPill("Aplicada", Icons.Default.Check, CbGreenText, onClick = { onTogglePromo(promo) })
        } else if (paymentAllowed) {
            CbGhost("Aplicar", color = CbGreen, onClick = { onTogglePromo(promo) })
        }
    }
}
