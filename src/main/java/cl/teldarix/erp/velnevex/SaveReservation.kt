/*
 * Creates a reservation, or updates the one in editingReservation, from one data map while the
 * saving flag is set. On success it shows a toast, reloads reservations, closes the dialog and
 * clears the edit. On failure it shows an error toast and leaves the dialog and edit state as they
 * are.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

@Suppress("LongParameterList")
internal suspend fun saveReservation(
    saving: MutableState<Boolean>,
    editingReservation: MutableState<ErpReservationInfo?>,
    apiBaseUrl: String,
    token: String,
    bizId: String,
    data: Map<String, String>,
    toast: MutableState<Pair<String, Boolean>?>,
    reservations: MutableState<List<ErpReservationInfo>>,
    syncError: MutableState<String?>,
    showCreateDialog: MutableState<Boolean>,
) {
    saving.value = true
    // Read once, so the branch taken and the success message agree even if editingReservation
    // changes during the suspending calls.
    val editing = editingReservation.value
    // Any thrown error, a rejected update and a create that returns null become null and take the
    // failure path.
    val saved = runCatching {
        if (editing != null) {
            // A rejected update counts as a failed save.
            if (ErpApi.updateReservation(apiBaseUrl, token, bizId, editing.id, data)) true else null
        } else {
            // A missing key becomes an empty string, but linkedTableId stays null when absent. Any
            // non-null result counts as success.
            ErpApi.createReservation(
                apiBaseUrl,
                token,
                bizId,
                data["title"].orEmpty(),
                data["startsAt"].orEmpty(),
                data["endsAt"].orEmpty(),
                data["customerName"].orEmpty(),
                data["customerPhone"].orEmpty(),
                data["employeeId"].orEmpty(),
                data["employeeName"].orEmpty(),
                data["serviceType"].orEmpty(),
                data["notes"].orEmpty(),
                "",
                linkedTableId = data["linkedTableId"],
            )?.let { true }
        }
    }.getOrNull()
    // Cleared before either exit, so failures reset it too.
    saving.value = false
    if (saved == null) {
        toast.value = "No se pudo guardar la reserva" to true
        return
    }
    toast.value = (if (editing != null) "Reserva actualizada" else "Reserva creada") to false
    refreshReservations(bizId, apiBaseUrl, token, reservations, syncError)
    // These run only after refreshReservations returns; the failure path returns early and never
    // reaches them.
    showCreateDialog.value = false
    editingReservation.value = null
}
