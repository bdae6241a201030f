/*
 * Maps each reservation state to a Spanish label, three display colors, an icon and the string
 * exchanged with the API. fromApi turns an API string back into a status by scanning the entries
 * in declaration order and returning the first one whose apiValue matches.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Every apiValue currently equals its constant's name, but fromApi compares against apiValue, so
 * renaming a constant does not change the API string.
 */
enum class ReservationStatus(
    val label: String,
    val bgColor: Color,
    val textColor: Color,
    val accentColor: Color,
    val apiValue: String,
    val icon: ImageVector,
) {
    PENDING("Pendiente", Color(0xFFFFF8E1), Color(0xFFF57F17), Color(0xFFFFB300), "PENDING", Icons.Default.Schedule),
    CONFIRMED("Confirmada", Color(0xFFE8F5E9), Color(0xFF2E7D32), Color(0xFF4CAF50), "CONFIRMED", Icons.Default.CheckCircle),
    IN_PROGRESS("En curso", Color(0xFFE3F2FD), Color(0xFF1565C0), Color(0xFF2196F3), "IN_PROGRESS", Icons.Default.PlayArrow),
    COMPLETED("Completada", Color(0xFFF3E5F5), Color(0xFF7B1FA2), Color(0xFF9C27B0), "COMPLETED", Icons.Default.DoneAll),
    CANCELLED("Cancelada", Color(0xFFFFEBEE), Color(0xFFC62828), Color(0xFFEF5350), "CANCELLED", Icons.Default.Cancel),
    /**
     * This background comes from the shared theme, not from a literal color.
     */
    NO_SHOW("No asistió", AppColors.surfaceAlt, Color(0xFFE65100), Color(0xFFFF9800), "NO_SHOW", Icons.Default.PersonOff);

    /**
     * The match is exact and case-sensitive, so "confirmed" yields PENDING, not CONFIRMED.
     */
    companion object {
        // Unknown API values fall back to PENDING.
        fun fromApi(v: String): ReservationStatus = entries.firstOrNull { it.apiValue == v } ?: PENDING
    }
}
