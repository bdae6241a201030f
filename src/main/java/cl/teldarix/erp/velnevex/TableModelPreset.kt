/*
 * Describes the table models the floor-plan editor offers, each pairing a shape and size with a
 * seat count, a display text and a chair layout; four models are listed, sorted into groups.
 */
package cl.teldarix.erp.velnevex

/**
 * In every preset the chair counts add up to capacity, e.g. Larga has 2+2+1+1 = 6.
 */
data class TableModelPreset(
    val label: String,
    val group: String,
    val shape: TableShape,
    val width: Int,
    val height: Int,
    val capacity: Int,
    val recommendedCapacity: String,
    val chairs: TableChairLayout,
)

/** Modelos de mesa ofrecidos en el editor del plano. */
val TABLE_MODEL_PRESETS = listOf(
    TableModelPreset("Pequeña", "Cuadradas", TableShape.SMALL, 80, 80, 2, "2 personas", TableChairLayout(top = 1, bottom = 1)),
    TableModelPreset("Mediana", "Cuadradas", TableShape.MEDIUM, 100, 100, 4, "4 personas", TableChairLayout(1, 1, 1, 1)),
    TableModelPreset("Redonda", "Redondas", TableShape.ROUND, 110, 110, 4, "4 personas", TableChairLayout(1, 1, 1, 1)),
    TableModelPreset("Larga", "Rectangulares", TableShape.LONG, 180, 90, 6, "6 personas", TableChairLayout(2, 2, 1, 1)),
)
