package cl.teldarix.erp.core.ui.theme

/**
 * Niveles de escalado de la interfaz elegidos por el usuario (tamaño de texto e íconos).
 * [factor] es el multiplicador aplicado sobre el tamaño base.
 */
enum class UiScaleLevel(val label: String, val factor: Float) {
    /**
     * factor multiplies the base size; with LARGE, 16sp becomes 18.4sp.
     */
    SMALL("Chico", 0.9f),
    NORMAL("Normal", 1.0f),
    LARGE("Grande", 1.15f),
    XLARGE("Extra grande", 1.3f),
}
