/*
 * Asks the server to send a reset code for the email and writes the outcome into the caller's
 * Compose state; success moves the flow to the "code" step, while failure keeps the step and shows
 * the error.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Solicita código de recuperación al servidor.
 */
internal suspend fun requestResetCode(
    apiBaseUrl: String,
    email: String,
    stepLoading: MutableState<Boolean>,
    stepNotice: MutableState<String?>,
    stepError: MutableState<String?>,
    step: MutableState<String>,
    codeInput: MutableState<String>,
) {
    runCatching {
        ErpApi.requestPasswordReset(apiBaseUrl, email)
    }.onSuccess {
        stepLoading.value = false
        // The success notice is the same fixed text whatever the email is.
        stepNotice.value =
            "Si el correo está registrado, recibirás un código de verificación."
        stepError.value = null
        step.value = "code"
        // The code field starts empty on the code step.
        codeInput.value = ""
    }.onFailure { error ->
        stepLoading.value = false
        stepError.value =
            error.message ?: "No se pudo enviar el código. Intenta de nuevo."
    }
}
