package cl.teldarix.erp.velnevex

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.components.BrandBlock
import cl.teldarix.erp.core.ui.components.FeatureLine
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import velnevex.composeapp.generated.resources.Res
import velnevex.composeapp.generated.resources.login_background
import velnevex.composeapp.generated.resources.logo_03

/**
 * Inicio de sesión contra el servidor que se escribe en el primer campo (en blanco, el servidor por
 * defecto), y recuperación de contraseña por código enviado al correo: login -> code -> reset.
 */
@Composable
internal fun LoginScreen(
    apiBaseUrl: MutableState<String>,
    bootstrap: MutableState<ErpBootstrap?>,
    errorMessage: MutableState<String?>,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    val step = remember { mutableStateOf("login") }
    val stepLoading = remember { mutableStateOf(false) }
    val stepNotice = remember { mutableStateOf<String?>(null) }
    val stepError = remember { mutableStateOf<String?>(null) }
    val codeInput = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    fun submitLogin() {
        if (submitting) return
        if (email.isBlank() || password.isBlank()) {
            errorMessage.value = "Ingresa tu correo y tu contraseña."
            return
        }
        submitting = true
        errorMessage.value = null
        stepNotice.value = null
        scope.launch {
            runCatching {
                val login = ErpApi.login(apiBaseUrl.value, email, password)
                val user = login.user
                SessionManager.saveLoginData(email.trim(), login.accessToken, "${user.id}|${user.name.orEmpty()}|${user.role}", apiBaseUrl.value.trim())
                ErpApi.loadBootstrap(apiBaseUrl.value, login.accessToken, login, null)
            }.onSuccess {
                OfflineBootstrapCache.save(it)
                ConnectivityMonitor.markOnline()
                bootstrap.value = it
            }.onFailure {
                errorMessage.value = it.message ?: "No se pudo iniciar sesión."
            }
            submitting = false
        }
    }

    fun runStep(block: suspend () -> Unit) {
        if (stepLoading.value) return
        stepLoading.value = true
        stepError.value = null
        scope.launch { block() }
    }

    Backdrop(Res.drawable.login_background) {
        Card(Modifier.width(420.dp).padding(16.dp)) {
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState())
                    .onPreviewKeyEvent(EnterKeySubmitHandler { if (step.value == "login") submitLogin() }),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Image(painterResource(Res.drawable.logo_03), contentDescription = "Logo", modifier = Modifier.size(48.dp))
                BrandBlock()
                FeatureLine("Caja, mesas y cocina")
                FeatureLine("Inventario y equipo")
                when (step.value) {
                    "code" -> {
                        OutlinedTextField(codeInput.value, { codeInput.value = it }, label = { Text("Código") }, singleLine = true)
                        Button(onClick = {
                            runStep {
                                validateResetCode(apiBaseUrl.value, email, codeInput, stepLoading, stepError, stepNotice, step, newPassword, confirmPassword)
                            }
                        }) { Text("Validar código") }
                    }
                    "reset" -> {
                        OutlinedTextField(
                            newPassword.value, { newPassword.value = it }, label = { Text("Nueva contraseña") },
                            singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        )
                        OutlinedTextField(
                            confirmPassword.value, { confirmPassword.value = it }, label = { Text("Confirmar contraseña") },
                            singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        )
                        Button(onClick = {
                            if (newPassword.value != confirmPassword.value) {
                                stepError.value = "Las contraseñas no coinciden."
                            } else {
                                runStep {
                                    resetPasswordWithCode(
                                        apiBaseUrl.value, email, codeInput, newPassword, { password = it }, stepLoading, step,
                                        confirmPassword, stepNotice, stepError,
                                    )
                                }
                            }
                        }) { Text("Guardar contraseña") }
                    }
                    else -> {
                        OutlinedTextField(apiBaseUrl.value, { apiBaseUrl.value = it }, label = { Text("Servidor") }, singleLine = true)
                        OutlinedTextField(email, { email = it }, label = { Text("Correo") }, singleLine = true)
                        OutlinedTextField(
                            password, { password = it }, label = { Text("Contraseña") },
                            singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        )
                        Button(onClick = { submitLogin() }, enabled = !submitting) { Text("Ingresar") }
                        TextButton(onClick = {
                            // The login's error ends with the login step: the reset shows its own messages.
                            errorMessage.value = null
                            if (email.isBlank()) {
                                stepError.value = "Escribe tu correo para recibir el código."
                            } else {
                                runStep { requestResetCode(apiBaseUrl.value, email, stepLoading, stepNotice, stepError, step, codeInput) }
                            }
                        }) { Text("Olvidé mi contraseña") }
                    }
                }
                (errorMessage.value ?: stepError.value)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                stepNotice.value?.let { Text(it, color = AppColors.textSecondary) }
            }
        }
    }
}
