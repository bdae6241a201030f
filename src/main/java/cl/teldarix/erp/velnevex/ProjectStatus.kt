/*
 * Defines the project states, each with a display label and a fixed color for showing it.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

enum class ProjectStatus(val label: String, val color: Color) {
    ACTIVO("Activo", Color(0xFF2E7D32)),
    PAUSADO("Pausado", Color(0xFFE65100)),
    COMPLETADO("Completado", Color(0xFF1565C0)),
    CANCELADO("Cancelado", Color(0xFFC62828))
}
