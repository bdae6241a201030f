package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One row of a payment breakdown (a payment method, its total and count). */
data class PaymentMethodSummary(
    val method: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val totalCents: Long,
    val count: Int,
)
