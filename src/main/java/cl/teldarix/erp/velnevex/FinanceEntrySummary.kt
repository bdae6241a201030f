/*
 * Holds one finance entry as a kotlinx-serializable record, with the amount kept as a Long named
 * amountCents.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are absent: status becomes REGISTERED,
 * and the nullable date and link fields become null.
 */
@Serializable
data class FinanceEntrySummary(
    val id: String = "",
    val title: String = "",
    val category: String = "",
    val note: String = "",
    val amountCents: Long = 0,
    val type: String = "",
    val createdAt: String? = null,
    val occurredOn: String? = null,
    val status: String = "REGISTERED",
    val isPurchase: Boolean = false,
    val paymentMethod: String = "",
    val workdaySessionId: String? = null,
    val saleDocumentId: String? = null,
)
