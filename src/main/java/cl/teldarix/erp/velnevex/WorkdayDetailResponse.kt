/*
 * Serializable payload carrying one workday's info, attendance, sales with a cent total and count,
 * movements and finance entries; every default lets absent keys decode empty.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class WorkdayDetailResponse(
    val workday: WorkdayDetailInfo = WorkdayDetailInfo(),
    val attendance: List<WorkdayDetailAttendance> = emptyList(),
    val sales: List<WorkdayDetailSale> = emptyList(),
    val totalSalesCents: Long = 0,
    val salesCount: Int = 0,
    val movements: List<WorkdayDetailMovement> = emptyList(),
    val finance: List<FinanceEntrySummary> = emptyList()
)
