/*
 * Lists four statuses in order, each with a label, text and background colors, and a server status
 * string.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color
import cl.teldarix.erp.core.ui.theme.AppColors

enum class KdsOrderStatus(
    val label: String,
    val color: Color,
    val bgColor: Color,
    val serverStatus: String,
) {
    /**
     * PENDIENTE and ENTREGADO share the AppColors.surfaceAlt background.
     */
    PENDIENTE("Pendiente", Color(0xFFE65100), AppColors.surfaceAlt, "PENDING"),
    PREPARANDO("Preparando", Color(0xFF1565C0), Color(0xFFE3F2FD), "IN_PROGRESS"),
    LISTO("Listo", Color(0xFF2E7D32), Color(0xFFE8F5E9), "READY"),
    ENTREGADO("Entregado", Color(0xFF616161), AppColors.surfaceAlt, "FULFILLED"),
}
