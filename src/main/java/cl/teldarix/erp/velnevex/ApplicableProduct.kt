package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * An applicable product, as a compact id/name pair.
 */
@Serializable
data class ApplicableProduct(
    val id: String = "",
    val name: String = "",
)
