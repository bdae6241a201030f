/*
 * Holds one salesperson's status, optional check-in and check-out times, and duration in minutes.
 */
package cl.teldarix.erp.velnevex

data class WorkdayTeamRow(
    val salespersonId: String,
    val name: String,
    val status: String,
    val checkedInAt: String?,
    val checkedOutAt: String?,
    val durationMinutes: Int
)
