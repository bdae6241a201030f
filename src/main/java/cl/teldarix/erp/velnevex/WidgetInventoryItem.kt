/*
 * Inventory item name and stock; stock defaults to zero, unit to "unidad".
 */
package cl.teldarix.erp.velnevex

data class WidgetInventoryItem(
    val name: String = "",
    val stock: Double = 0.0,
    val unit: String = "unidad",
)
