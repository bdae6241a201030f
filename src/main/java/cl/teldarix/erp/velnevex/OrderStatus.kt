/*
 * Each order status carries its display label, background and text colors, and the string the API
 * uses; fromApi turns an API string back into a status.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color
import cl.teldarix.erp.core.ui.theme.AppColors

enum class OrderStatus(val label: String, val bgColor: Color, val textColor: Color, val apiValue: String) {
    PENDING("Pendiente", AppColors.surfaceAlt, Color(0xFFE65100), "PENDING"),
    PAID("Pagado", Color(0xFFE3F2FD), Color(0xFF1565C0), "PAID"),
    IN_PROGRESS("En preparación", Color(0xFFF3E5F5), Color(0xFF7B1FA2), "IN_PROGRESS"),
    READY("Listo",         Color(0xFFE8F5E9), Color(0xFF2E7D32), "READY"),
    FULFILLED("Entregado", Color(0xFFE8F5E9), Color(0xFF2E7D32), "FULFILLED"),
    CANCELLED("Cancelado", Color(0xFFFFEBEE), Color(0xFFC62828), "CANCELLED");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "paid" or any unknown value returns PENDING
         * instead of failing.
         */
        fun fromApi(v: String) = entries.firstOrNull { it.apiValue == v } ?: PENDING
    }
}
