/*
 * Sends the PIN held in pinInput to the ERP API for one salesperson; success sets step to "done"
 * and calls onSuccess, while failure fills errorMessage.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun saveEmployeePin(
    apiBaseUrl: String,
    accessToken: String,
    employee: SalespersonSummary,
    pinInput: MutableState<String>,
    onSuccess: () -> Unit,
    step: MutableState<String>,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>
) {
    runCatching {
        ErpApi.setSalespersonPin(apiBaseUrl, accessToken, employee.id, pinInput.value)
    }.onSuccess {
        step.value = "done"
        onSuccess()
    }.onFailure { t ->
        errorMessage.value = t.message ?: "Error al guardar PIN"
    }
    // Reached after success and failure alike.
    loading.value = false
}
