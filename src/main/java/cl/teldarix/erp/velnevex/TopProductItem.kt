/*
 * Holds one product's sales totals, with revenue kept as whole cents in a Long; every field has a
 * default.
 */
package cl.teldarix.erp.velnevex

data class TopProductItem(
    val name: String = "",
    val quantitySold: Int = 0,
    val revenueCents: Long = 0,
    val attendedBy: String? = null,
)
