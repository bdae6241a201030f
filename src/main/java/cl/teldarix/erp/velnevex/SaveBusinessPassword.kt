/*
 * Sends the new PIN as a one-field patch through ErpApi.updateBusiness and writes the result into
 * the caller's form state: success marks it saved and clears both PIN fields, while failure stores
 * the exception message or a fallback.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/** Saves the new business access PIN and updates the form state with the outcome. */
internal suspend fun saveBusinessPassword(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    newPin: MutableState<String>,
    saved: MutableState<Boolean>,
    confirmPin: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
) {
    runCatching {
        ErpApi.updateBusiness(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            patch = mapOf("accessPin" to newPin.value),
        )
    }.onSuccess {
        saved.value = true
        newPin.value = ""
        confirmPin.value = ""
    }.onFailure { exception ->
        error.value = exception.message ?: "Error al guardar"
    }
    // This runs after both outcomes because runCatching turns any thrown error into the failure
    // branch.
    saving.value = false
}
