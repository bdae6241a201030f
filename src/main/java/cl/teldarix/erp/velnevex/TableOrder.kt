/*
 * Holds a table's open order and works out counts and totals from its item lines on each read.
 */
package cl.teldarix.erp.velnevex

data class TableOrder(
    val tableId: String = "",
    val items: List<TableOrderItem> = emptyList(),
    val covers: Int = 0,
    val openedAt: Long = System.currentTimeMillis(),
    val notes: String = "",
    // Id de la comanda en el KDS, si la hay.
    val kdsOrderId: String? = "",
    val sentToKitchen: Boolean = false,
) {
    /**
     * Counts units, not lines: two lines with quantities 2 and 3 give 5.
     */
    val itemCount get() = items.sumOf { it.quantity }
    val subtotalCents get() = items.sumOf { it.lineTotalCents }
    val hasPreparedItems get() = items.any { it.source == "prepared" }
    val isEmpty get() = items.isEmpty()
}
