/*
 * Holds salesperson and finance entry summaries; each list defaults to empty when absent.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpTeamResponse(
    val salespeople: List<SalespersonSummary> = emptyList(),
    val financeEntries: List<FinanceEntrySummary> = emptyList(),
)
