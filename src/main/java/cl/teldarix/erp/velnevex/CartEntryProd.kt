/*
 * Serializable pairing of a prepared product summary with a quantity that defaults to zero.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class CartEntryProd(val qty: Int = 0, val item: PreparedProductSummary)
