/*
 * Serializable request to void a sale, carrying a reason plus customer and operator details; every
 * field defaults to an empty string.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class VoidSaleRequest(
    val reason: String = "",
    val customerName: String = "",
    val customerRut: String = "",
    val customerEmail: String = "",
    val operatorName: String = ""
)
