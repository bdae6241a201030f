package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Summary of a combo / bundle: what it is called, what it costs and
 * which items it contains.
 */
@Serializable
data class ComboSummary(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val kind: String = "COMBO",
    val priceCents: Long = 0L,           // price charged for the bundle
    val items: List<ComboItemSummary> = emptyList(),
    val isActive: Boolean = true,
    val createdAt: String? = null,
    val updatedAt: String? = null
) {
    /** Sticker price: sum of each item's unit price times its quantity. */
    val normalPriceCents: Long
        get() = items.sumOf { (it.unitPriceCents * it.quantity).toLong() }

    val itemsSummary: String
        get() = items.joinToString(" · ") {
            // Whole quantities print without a decimal, so 2.0 shows as "2" while 1.5 stays "1.5".
            val qty = if (it.quantity % 1.0 == 0.0) {
                "${it.quantity.toInt()}"
            } else {
                it.quantity.toString()
            }
            // A quantity of exactly one shows the bare name, e.g. "Burger · 2 x Fries".
            if (it.quantity == 1.0) it.name else "$qty x ${it.name}"
        }
}
