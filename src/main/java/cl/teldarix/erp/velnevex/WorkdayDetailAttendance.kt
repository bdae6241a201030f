/*
 * Holds one salesperson's attendance on a workday as a plain serializable value, with timestamps
 * kept as strings.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key still succeeds; a missing
 * status, for example, becomes CHECKED_OUT.
 */
@Serializable
data class WorkdayDetailAttendance(
    val id: String = "",
    val salespersonId: String = "",
    val salespersonName: String = "",
    val salespersonRole: String = "",
    val status: String = "CHECKED_OUT",
    val checkedInAt: String? = null,
    val checkedOutAt: String? = null,
    val durationMinutes: Int = 0,
    val note: String = "",
)
