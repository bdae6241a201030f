/*
 * Serializable reservation line item; absent fields decode to defaults, such as source SERVICE,
 * quantity 1.0 and zero price.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpReservationItemInfo(
    val source: String = "SERVICE",
    val refId: String = "",
    val name: String = "",
    val quantity: Double = 1.0,
    val unitPriceCents: Long = 0
)
