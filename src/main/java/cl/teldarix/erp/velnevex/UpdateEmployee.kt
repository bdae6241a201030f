/*
 * Saves the edited name, email and role of one salesperson through the ERP API, then writes the
 * result into Compose state: a success text and the callback on success, or the exception message
 * on failure.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateEmployee(
    apiBaseUrl: String,
    accessToken: String,
    employee: SalespersonSummary,
    editName: MutableState<String>,
    editEmail: MutableState<String>,
    editRole: MutableState<String>,
    onSuccess: () -> Unit,
    successMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>
) {
    runCatching {
        // Name and email are trimmed before sending, so surrounding spaces typed in the form are
        // not stored; the role is sent as held.
        ErpApi.updateSalesperson(
            apiBaseUrl,
            accessToken,
            employee.id,
            editName.value.trim(),
            editEmail.value.trim(),
            editRole.value
        )
    }.onSuccess {
        successMessage.value = "Empleado actualizado"
        onSuccess()
    }.onFailure { t ->
        errorMessage.value = t.message ?: "Error al actualizar empleado"
    }
    loading.value = false
}
