/*
 * Holds sales settings as an immutable value that kotlinx serialization can encode and decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Any field missing from decoded input takes its default, so an empty object yields taxRate 19.0
 * and defaultCustomer "Cliente".
 */
@Serializable
data class SalesConfig(
    val taxIncluded: Boolean = true,
    val allowNegativeStock: Boolean = false,
    val defaultCustomer: String = "Cliente",
    val receiptFooter: String = "",
    val taxRate: Double = 19.0,
    val roundToNearest: Int = 0,
    val paymentMethods: List<String> = emptyList(),
    val boletaPaymentMethods: List<String> = emptyList()
)
