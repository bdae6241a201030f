/*
 * Sends the email, entered code and new password to the server, and on success returns the flow to
 * the "login" step with every password and code field cleared. On failure only loading is cleared
 * and the error shown, so the inputs stay for another try.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Envía nueva contraseña junto con el código validado.
 */
internal suspend fun resetPasswordWithCode(
    apiBaseUrl: String,
    email: String,
    codeInput: MutableState<String>,
    newPassword: MutableState<String>,
    onPasswordChange: (String) -> Unit,
    stepLoading: MutableState<Boolean>,
    step: MutableState<String>,
    confirmPassword: MutableState<String>,
    stepNotice: MutableState<String?>,
    stepError: MutableState<String?>,
) {
    runCatching {
        ErpApi.resetPasswordWithCode(apiBaseUrl, email, codeInput.value, newPassword.value)
    }.onSuccess {
        stepLoading.value = false
        step.value = "login"
        // The login password is cleared through a callback because this function does not hold it
        // as state.
        onPasswordChange("") // Limpiar password en login
        codeInput.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        stepNotice.value = "¡Contraseña actualizada! Ya puedes iniciar sesión."
        stepError.value = null
    }.onFailure { error ->
        stepLoading.value = false
        stepError.value =
            error.message ?: "No se pudo actualizar la contraseña."
    }
}
