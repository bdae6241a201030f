package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

import cl.teldarix.erp.core.ui.theme.AppColors

// ═══════════════════════════════════════════════════════════════════════
//  Pipeline de ventas — etapas del CRM
// ═══════════════════════════════════════════════════════════════════════

/**
 * Etapas estándar del pipeline de ventas, con su etiqueta y colores.
 */
enum class CrmStage(val label: String, val color: Color, val bgColor: Color) {
    /**
     * Declaration order fixes each stage's ordinal and its position in entries, so reordering
     * these changes both.
     */
    LEAD("Lead", AppColors.textSecondary, AppColors.surfaceAlt),
    /**
     * Hex literals are ARGB; the leading FF makes each color fully opaque.
     */
    CONTACTADO("Contactado", Color(0xFF1565C0), Color(0xFFE3F2FD)),
    PROPUESTA("Propuesta", Color(0xFFE65100), AppColors.surfaceAlt),
    NEGOCIACION("Negociacion", Color(0xFF7B1FA2), Color(0xFFF3E5F5)),
    GANADO("Ganado", Color(0xFF2E7D32), Color(0xFFE8F5E9)),
    PERDIDO("Perdido", Color(0xFFC62828), Color(0xFFFFEBEE))
}
