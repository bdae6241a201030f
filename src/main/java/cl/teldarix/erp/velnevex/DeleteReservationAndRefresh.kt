/*
 * Deletes one reservation through ErpApi, removes it from the shared list, shows a toast, and then
 * reloads reservations from the server, but only when the delete succeeded.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

suspend fun deleteReservationAndRefresh(
    apiBaseUrl: String,
    token: String,
    bizId: String,
    id: String,
    reservations: MutableState<List<ErpReservationInfo>>,
    toast: MutableState<Pair<String, Boolean>?>,
    syncError: MutableState<String?>,
) {
    // An exception thrown by the call counts as a failed delete, just like a false result.
    val ok = runCatching { ErpApi.deleteReservation(apiBaseUrl, token, bizId, id) }.getOrDefault(false)
    if (ok) {
        reservations.value = reservations.value.filter { it.id != id }
        toast.value = "Reserva eliminada" to false
    } else {
        toast.value = "No se pudo eliminar" to true
        return
    }
    refreshReservations(bizId, apiBaseUrl, token, reservations, syncError)
}
