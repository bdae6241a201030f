/*
 * Asks the ERP API to change one connected Uber Eats store's operational status and tracks
 * progress in Compose state. busyStoreId marks the store in flight. On success the local status
 * map and a notice are updated; otherwise error is set.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateUberEatsStoreStatus(
    store: UberEatsConnectedStore,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    requestedStatus: UberEatsRequestedStoreStatus,
    busyStoreId: MutableState<String?>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    statuses: MutableState<Map<String, UberEatsStoreOperationalStatus>>,
) {
    busyStoreId.value = store.storeId
    error.value = null
    notice.value = null
    try {
        ErpApi.updateUberEatsStoreOperationalStatus(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            storeId = store.storeId,
            status = requestedStatus,
        )
        // The status is recorded from the requested enum's name, not read back from the server.
        // Adding the pair replaces any earlier entry for this store.
        statuses.value = statuses.value + (
            store.storeId to UberEatsStoreOperationalStatus(requestedStatus.name)
            )
        notice.value = "Uber Eats aceptó la solicitud para ${store.name}."
    } catch (e: Exception) {
        error.value = e.message ?: "No se pudo cambiar el estado de la tienda."
    } finally {
        // The busy marker is cleared on success and failure alike.
        busyStoreId.value = null
    }
}
