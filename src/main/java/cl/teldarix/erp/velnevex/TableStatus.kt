package cl.teldarix.erp.velnevex

/** Estado de una mesa. Cada uno tiene colores por defecto (ARGB). */
enum class TableStatus(
    val label: String,
    val defaultBg: Long,
    val defaultAccent: Long,
) {
    /**
     * Top byte 0xFF is alpha, so every default color is fully opaque.
     */
    AVAILABLE("Disponible", 0xFFEAF4FF, 0xFF378ADD),
    RESERVED("Reservada", 0xFFFFF1E8, 0xFFD85A30),
    BILLED("Cobrada", 0xFFEAF3DE, 0xFF3B6D11),
    SOON("Pronto libre", 0xFFFAEEDA, 0xFFBA7517),
    OCCUPIED("Ocupada", 0xFFFFE4E4, 0xFFC62828),
}
