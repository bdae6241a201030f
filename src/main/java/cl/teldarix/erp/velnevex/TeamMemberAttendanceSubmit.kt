/*
 * Sends a check-in or check-out for the selected employee on the given workday and reports the
 * result through shared Compose state. A returned overview goes to the callback. A null result or
 * a thrown error becomes a message in shiftError. The loading flag is cleared at the end whichever
 * way it went.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun submitTeamMemberAttendance(
    action: String,
    isCheckedIn: Boolean,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    activeEmployeeAttendance: AttendanceSummary?,
    selectedEmployee: SalespersonSummary,
    workday: WorkdaySummary,
    onOverviewUpdated: (ErpOverviewResponse) -> Unit,
    shiftError: MutableState<String?>,
    shiftLoading: MutableState<Boolean>,
) {
    runCatching {
        // Check-out needs both the "checkout" action and a checked-in employee. For example,
        // action "checkout" with isCheckedIn false falls through to a check-in.
        if (action == "checkout" && isCheckedIn) {
            ErpApi.checkOutEmployee(
                apiBaseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                attendanceId = activeEmployeeAttendance?.id.orEmpty(),
                employeeId = selectedEmployee.id,
                workdayId = workday.id,
            )
        } else {
            ErpApi.checkInEmployee(
                apiBaseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                workdayId = workday.id,
                employeeId = selectedEmployee.id,
            )
        }
    }.onSuccess { response ->
        // A null response means the mark was queued offline
        if (response != null) {
            onOverviewUpdated(response)
        } else {
            shiftError.value = "Marcado sin conexión — se sincronizará al reconectar."
        }
    }.onFailure { error ->
        shiftError.value = error.message ?: "No se pudo actualizar turno."
    }
    // This runs after success and failure alike, because runCatching keeps errors from escaping
    // the call.
    shiftLoading.value = false
}
