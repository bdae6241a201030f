/*
 * Shows a pop-up card announcing a new marketplace order, and keeps it on screen while a non-null
 * order is passed in. Visibility depends only on the order parameter, so the caller hides the card
 * by passing null. The card builds its text from the order's source, number, items and total. Its
 * whole surface pulses in opacity while shown. The close icon and the confirm button both call the
 * same onAcknowledge callback.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.format.formatCurrency

/**
 * The composable holds no state of its own besides the blink animation, so acknowledging changes
 * nothing here until the caller supplies a different order.
 */
@Composable
fun MarketplaceOrderToast(
    order: OrderSummary?,
    onAcknowledge: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The slide lambdas return the negative full height, so the card enters from just above its
    // slot and leaves upward while fading.
    AnimatedVisibility(
        visible = order != null,
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp),
        enter = fadeIn() + slideInVertically { -it },
        exit = fadeOut() + slideOutVertically { -it },
    ) {
        // The early return gives the rest of the body a non-null order, and while order is null
        // nothing is composed inside the visibility block.
        val currentOrder = order ?: return@AnimatedVisibility
        val transition = rememberInfiniteTransition(label = "marketplace-toast-blink")
        // Opacity runs from 0.68 to 1 over 500 ms and back over another 500 ms, so one full pulse
        // takes one second.
        val alpha by transition.animateFloat(
            initialValue = 0.68f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 500),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "marketplace-toast-alpha",
        )
        // The source is lowercased before matching, so "Uber_Eats" and "uber_eats" both show "Uber
        // Eats". Any unlisted source falls back to the generic label.
        val channel = when (currentOrder.source.lowercase()) {
            "uber_eats" -> "Uber Eats"
            "pedidosya" -> "PedidosYa"
            "rappi" -> "Rappi"
            else -> "Marketplace"
        }
        // The summary joins at most the first two product names. For example, items Pizza, Soda
        // and Fries give "Pizza · Soda". An empty item list, or only blank names, gives the
        // fallback prompt.
        val itemsSummary = currentOrder.items
            .take(2)
            .joinToString(" · ") { item -> item.productName }
            .ifBlank { "Revisa los detalles del pedido" }

        // The alpha is read inside the graphicsLayer block, so each pulse updates the layer
        // without recomposing the card. Placing the layer before the shadow makes the shadow fade
        // too.
        Surface(
            modifier = Modifier
                .graphicsLayer { this.alpha = alpha }
                .shadow(18.dp, RoundedCornerShape(18.dp)),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFFFB74D)),
        ) {
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The bell is decorative, so its description is null, and the title text next
                    // to it carries the meaning.
                    Icon(
                        imageVector = Icons.Default.NotificationsActive,
                        contentDescription = null,
                        modifier = Modifier
                            .size(38.dp)
                            .background(Color(0xFFFFF3E0), CircleShape)
                            .padding(8.dp),
                        tint = Color(0xFFE65100),
                    )
                    Spacer(Modifier.width(10.dp))
                    // The weight lets the title column take the remaining width, which pushes the
                    // close button to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = "¡Llegó un nuevo pedido!",
                            color = Color(0xFF16212B),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // When orderNumber is blank, the last eight characters of the id are shown
                        // instead. For example, "ord_1234567890" shows "34567890", and ids shorter
                        // than eight characters are shown whole.
                        Text(
                            text = "$channel · Pedido ${currentOrder.orderNumber.ifBlank { currentOrder.id.takeLast(8) }}",
                            color = Color(0xFF61707B),
                            fontSize = 12.sp,
                        )
                    }
                    IconButton(onClick = onAcknowledge) {
                        Icon(Icons.Default.Close, contentDescription = "Cerrar aviso", tint = Color(0xFF61707B))
                    }
                }
                // The 48 dp start padding equals the 38 dp icon plus the 10 dp spacer, so the
                // summary lines up under the title.
                Text(
                    text = itemsSummary,
                    modifier = Modifier.padding(start = 48.dp, end = 8.dp),
                    color = Color(0xFF3C4A55),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The total is passed to formatCurrency as a cent amount.
                    Text(
                        text = formatCurrency(currentOrder.displayTotalCents),
                        color = Color(0xFF16212B),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(12.dp))
                    // This button makes the same onAcknowledge call as the close icon, so both
                    // actions behave identically for the caller.
                    Button(
                        onClick = onAcknowledge,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF285945),
                        ),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        Text(
                            text = "Entendido",
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
