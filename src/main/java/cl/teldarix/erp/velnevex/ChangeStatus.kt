/*
 * Sends a new status for one reservation; on success it patches the local list, shows a toast and
 * reloads the list, otherwise it shows an error toast and leaves the list unchanged.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun changeStatus(
    apiBaseUrl: String,
    token: String,
    bizId: String,
    id: String,
    status: String,
    reservations: MutableState<List<ErpReservationInfo>>,
    toast: MutableState<Pair<String, Boolean>?>,
    syncError: MutableState<String?>,
) {
    // A thrown error or any result other than true counts as failure; a cancellation goes on.
    val ok = runCatching {
        ErpApi.updateReservation(apiBaseUrl, token, bizId, id, mapOf("status" to status)) == true
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
    if (ok) {
        // Only entries whose id matches get the new status, and it is set before the reload call.
        // The toast Boolean is false here and true on failure.
        reservations.value = reservations.value.map { if (it.id == id) it.copy(status = status) else it }
        toast.value = "Estado actualizado" to false
        refreshReservations(bizId, apiBaseUrl, token, reservations, syncError)
    } else {
        toast.value = "No se pudo actualizar el estado" to true
    }
}
