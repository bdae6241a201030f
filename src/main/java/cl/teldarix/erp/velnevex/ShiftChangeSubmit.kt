package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun submitShiftChange(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    activeWorkday: WorkdaySummary,
    businessId: String?,
    siteId: String,
    countedCents: MutableState<Long>,
    handoverNote: MutableState<String>,
    onSuccess: () -> Unit,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    // The close runs first. If it throws, the open is skipped. A failed open also fails the whole
    // outcome, and closed tells whether the close had already gone through.
    var closed = false
    val outcome = runCatching {
        ErpApi.closeWorkday(
            apiBaseUrl,
            bootstrap.login.accessToken,
            activeWorkday.id,
            countedCents.value,
            "Cambio de turno" + if (handoverNote.value.isNotBlank()) ": ${handoverNote.value}" else "",
            businessId
        )
        closed = true
        // The cash counted at close becomes the new workday's opening amount.
        ErpApi.openWorkday(
            apiBaseUrl,
            bootstrap.login.accessToken,
            siteId,
            countedCents.value,
            businessId
        )
    }
    outcome.onSuccess { onSuccess() }
    // On an offline failure, the close (unless it went through) and the open are queued in the
    // same order and the change still counts as done. A null business id is queued as an empty
    // string.
    outcome.exceptionOrNull()?.let { err ->
        if (isOfflineFailure(err)) {
            // Without connectivity, queue the close and reopen to sync later.
            if (!closed) enqueueWorkdayClose(
                businessId.orEmpty(),
                activeWorkday.id,
                countedCents.value,
                "Cambio de turno" + if (handoverNote.value.isNotBlank()) ": ${handoverNote.value}" else ""
            )
            enqueueWorkdayOpen(
                businessId.orEmpty(),
                siteId,
                countedCents.value
            )
            onSuccess()
        } else {
            errorMessage.value = err.message ?: "No se pudo completar el cambio de turno."
        }
    }
    // Cleared on every path, but only after the success or error handling.
    loading.value = false
}
