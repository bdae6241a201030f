/*
 * Toggles the selected employee's shift on the given workday: a checked-in employee is checked out
 * against the active attendance, and anyone else is checked in. The server's overview is passed to
 * the callback. An offline-queued mark or any failure is shown through shiftError, and
 * shiftLoading is reset afterwards.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateTeamMemberShift(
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
        // Unlike submitTeamMemberAttendance, the direction here depends only on isCheckedIn, and
        // no action string is checked.
        if (isCheckedIn) {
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
    // This is reached after both success and failure.
    shiftLoading.value = false
}
