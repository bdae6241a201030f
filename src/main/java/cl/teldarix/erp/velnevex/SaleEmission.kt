/*
 * Serializable record of a sale emission result; every field has a default, so decoding tolerates
 * absent keys.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Only trackId may be null; the other fields always hold a value.
 */
@Serializable
data class SaleEmission(
    val emitted: Boolean = false,
    val message: String = "",
    val tipoDte: Int = 0,
    val dteFolio: Int = 0,
    val rutEmisor: String = "",
    val trackId: String? = null,
    val ambiente: String = "",
    val pdf417: String = ""
)
