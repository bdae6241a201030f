/*
 * Holds a customer points program's settings as a value that kotlinx.serialization can encode.
 * Every field has a default, so decoding fills in any field the input leaves out.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class CustomerPointsProgram(
    val enabled: Boolean = false,
    val pointsName: String = "Puntos",
    val pointsPerSale: Int = 0,
    val pointsPerProduct: Int = 0,
    val productThreshold: Int = 0,
    val thresholdBonusPoints: Int = 0,
    val expireMode: String = "INFINITE",
    val durationDays: Int = 365
)
