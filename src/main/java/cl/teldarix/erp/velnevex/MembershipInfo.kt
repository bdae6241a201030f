/*
 * Membership state, price in cents and linked site IDs; every field defaults, so decoding
 * tolerates absent keys.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class MembershipInfo(
    val status: String = "INACTIVE",
    val monthlyPriceCents: Long = 0L,
    val linkedSiteIds: List<String> = emptyList(),
    val billingProvider: String = "WALLET",
    val planCode: String = "erp-monthly",
    val currentPeriodEnd: String? = null
)
