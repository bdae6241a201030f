/*
 * Serializable record of one workday's cash session, holding its linked business and site, status,
 * opening and closing cash in cents, and timestamps.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional on decode, and an
 * absent status reads as "CLOSED".
 */
@Serializable
data class WorkdayDetailInfo(
    val id: String = "",
    val linkedBusinessId: String? = null,
    val linkedBusinessName: String = "",
    val linkedSiteId: String? = null,
    val status: String = "CLOSED",
    val openingCashCents: Long = 0,
    val closingCashCents: Long = 0,
    val openedAt: String? = null,
    val closedAt: String? = null,
    val note: String = ""
)
