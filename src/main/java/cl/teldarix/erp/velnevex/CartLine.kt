/*
 * Holds one cart line priced in cents; only the quantity can change.
 */
package cl.teldarix.erp.velnevex

data class CartLine(
    val source: String,
    val refId: String,
    val name: String,
    val unitPriceCents: Long,
    var quantity: Int
) {
    /**
     * Recomputed on every read, so it tracks quantity: 250 cents × 3 = 750.
     */
    val totalPriceCents: Long
        get() = unitPriceCents * quantity
}
