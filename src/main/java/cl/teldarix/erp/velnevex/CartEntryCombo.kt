/*
 * Serializable cart line pairing a combo summary with its quantity, which defaults to zero.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class CartEntryCombo(
    val qty: Int = 0,
    val item: ComboSummary,
)
