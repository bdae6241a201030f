/*
 * Ends one shift and starts the next by closing the active workday and then opening a new one,
 * both with the same counted amount. The close note is "Cambio de turno", with ": " and the
 * handover note added when that note is not blank. When the failure is an offline one, both steps
 * are queued for later sync, and the caller still sees success.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun runShiftChange(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    activeWorkday: WorkdaySummary,
    counted: Long,
    businessId: String?,
    siteId: String?,
    handoverNote: MutableState<String>,
    onSuccess: () -> Unit,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        // If this call throws, the open below is skipped and control goes straight to onFailure.
        ErpApi.closeWorkday(
            apiBaseUrl,
            bootstrap.login.accessToken,
            activeWorkday.id,
            counted,
            "Cambio de turno" + if (handoverNote.value.isNotBlank()) ": ${handoverNote.value}" else "",
            businessId,
        )
        // The counted value closes the old workday and is also the amount this new workday opens
        // with.
        ErpApi.openWorkday(apiBaseUrl, bootstrap.login.accessToken, siteId, counted, businessId)
    }.onSuccess {
        onSuccess()
    }.onFailure { error ->
        if (isOfflineFailure(error)) {
            // Queue the close and reopen for later sync
            enqueueWorkdayClose(
                businessId.orEmpty(),
                activeWorkday.id,
                counted,
                "Cambio de turno" + if (handoverNote.value.isNotBlank()) ": ${handoverNote.value}" else "",
            )
            enqueueWorkdayOpen(businessId.orEmpty(), siteId, counted)
            // Offline counts as success here, so the shift change goes ahead using only the queued
            // work.
            onSuccess()
        } else {
            errorMessage.value = error.message ?: "Error en cambio de turno"
        }
    }
    // This runs after success and failure alike, so the loading flag is always cleared.
    loading.value = false
}
