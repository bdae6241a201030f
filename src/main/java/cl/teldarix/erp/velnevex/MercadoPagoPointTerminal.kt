/*
 * Holds one Point terminal record for kotlinx serialization; defaults let decoding succeed when
 * keys are absent.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class MercadoPagoPointTerminal(
    val id: String = "",
    val posId: Int = 0,
    val storeId: String = "",
    val externalPosId: String = "",
    val operatingMode: String = "UNDEFINED"
)
