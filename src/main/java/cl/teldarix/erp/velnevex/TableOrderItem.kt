/*
 * Holds one line of a table order, whose total comes from its unit price in cents and its
 * quantity.
 */
package cl.teldarix.erp.velnevex

data class TableOrderItem(
    val productId: String = "",
    val name: String = "",
    val priceCents: Long = 0,
    val quantity: Int = 1,
    val notes: String = "",
    val source: String = "inventory",
    val optionalIngredientIndexes: List<Int> = emptyList(),
    val extraIndexes: List<Int> = emptyList(),
    val optionSummary: String = ""
) {
    /**
     * Computed on each read, so 1250 cents at quantity 3 gives 3750.
     */
    val lineTotalCents: Long
        get() = priceCents * quantity
}
