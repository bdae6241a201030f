/*
 * Checks the entered code with the server; success moves the flow to the "reset" step, and failure
 * keeps the step and shows the server's message or a fallback.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Valida el código ingresado.
 */
internal suspend fun validateResetCode(
    apiBaseUrl: String,
    email: String,
    codeInput: MutableState<String>,
    stepLoading: MutableState<Boolean>,
    stepError: MutableState<String?>,
    stepNotice: MutableState<String?>,
    step: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
) {
    runCatching {
        ErpApi.validateResetCode(apiBaseUrl, email, codeInput.value)
    }.onSuccess {
        stepLoading.value = false
        stepError.value = null
        stepNotice.value = null
        step.value = "reset"
        // New-password fields start empty each time the reset step opens.
        newPassword.value = ""
        confirmPassword.value = ""
    }.onFailure { error ->
        stepLoading.value = false
        stepError.value = error.message ?: "Código inválido o expirado."
    }
}
