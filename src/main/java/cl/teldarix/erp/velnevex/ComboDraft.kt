/*
 * Editable combo with defaults: a new draft starts active, kind COMBO, priced zero, with no items.
 */
package cl.teldarix.erp.velnevex

data class ComboDraft(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val kind: String = "COMBO",
    val priceCents: Long = 0,
    val items: List<ComboItemSummary> = emptyList(),
    val isActive: Boolean = true,
)
