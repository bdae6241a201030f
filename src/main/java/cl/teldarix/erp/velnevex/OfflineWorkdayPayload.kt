/*
 * Serializable record of one workday: business, optional linked site, session, opening and closing
 * cash in cents, and a note; every field has a default, so decoding tolerates missing keys.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class OfflineWorkdayPayload(
    val businessId: String = "",
    val linkedSiteId: String? = null,
    val sessionId: String = "",
    val openingCashCents: Long = 0,
    val closingCashCents: Long = 0,
    val note: String = "",
)
