/*
 * Serializable combo item line whose defaults fill any field missing from decoded JSON.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ComboItemSummary(
    val source: String = "prepared",
    val refId: String = "",
    val name: String = "",
    val quantity: Double = 0.0,
    val unitLabel: String = "unidad",
    val unitPriceCents: Long = 0,
)
