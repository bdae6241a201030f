/*
 * Clears a salesperson's PIN through the ERP API and writes the result into Compose state: a fixed
 * success text and the caller's callback on success, or the failure message otherwise.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun removeEmployeePin(
    apiBaseUrl: String,
    accessToken: String,
    employee: SalespersonSummary,
    onSuccess: () -> Unit,
    successMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>
) {
    runCatching {
        // An empty PIN clears the employee's PIN
        ErpApi.setSalespersonPin(apiBaseUrl, accessToken, employee.id, "")
    }.onSuccess {
        successMessage.value = "PIN eliminado"
        onSuccess()
    }.onFailure { t ->
        errorMessage.value = t.message ?: "Error al quitar PIN"
    }
    // Runs after either branch, so loading also ends when the call fails.
    loading.value = false
}
