package cl.teldarix.erp.core.ui.theme

/**
 * Temas disponibles, cada uno con su etiqueta y descripción visibles.
 */
enum class AppThemeId(val label: String, val description: String) {
    /**
     * label and description are the texts shown to the user for each theme.
     */
    DEFAULT("Clásico", "Tema por defecto — crema y naranja"),
    DARK("Dark", "Fondo oscuro, ideal para poca luz"),
    SKY("Sky", "Celestes y blancos, tono fresco"),
    NATURAL("Natural", "Verdes de pasto y naturaleza"),
    SILVER("Silver", "Grises y blancos, estilo neutro"),
}
