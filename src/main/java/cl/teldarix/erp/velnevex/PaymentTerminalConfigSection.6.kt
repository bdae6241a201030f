package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ── Dialog de agregar terminal ────────────────────────────────────────────

// Dialog that links a Mercado Pago Point terminal to the business.
@Composable
private fun AddMercadoPagoTerminalDialog(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onDismiss: () -> Unit,
    onSave: (ErpPaymentTerminal) -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so an
    // unfinished link request does not outlive it.
    val scope = rememberCoroutineScope()

    val label = remember { mutableStateOf("Mercado Pago Point") }
    // Separate from the accessToken parameter. The Vincular button stays disabled while this is
    // blank.
    val mpAccessToken = remember { mutableStateOf("") }
    val storeId = remember { mutableStateOf("") }
    val posId = remember { mutableStateOf("") }
    // These are passed as MutableState holders, not values, so linkTerminal and dialogContent can
    // write results back and trigger recomposition.
    val availableTerminals = remember { mutableStateOf<List<ErpPaymentTerminal>>(emptyList()) }
    // An empty string means no terminal is chosen, which keeps Vincular disabled.
    val selectedTerminalId = remember { mutableStateOf("") }
    val pdvMode      = remember { mutableStateOf(true) }
    val loading      = remember { mutableStateOf(false) }
    val message      = remember { mutableStateOf<String?>(null) }

    // Vincular needs a non-blank Mercado Pago token and a selected terminal. storeId and posId are
    // not part of that check.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick  = {
                    linkTerminal(
                        scope                = scope,
                        terminals            = availableTerminals,
                        selectedTerminalId   = selectedTerminalId,
                        apiBaseUrl           = apiBaseUrl,
                        accessToken          = accessToken,
                        businessId           = businessId,
                        onSave               = onSave,
                        loading              = loading,
                        message              = message,
                        pdvMode              = pdvMode,
                        mpAccessToken        = mpAccessToken,
                        label                = label,
                    )
                },
                enabled  = !loading.value && mpAccessToken.value.isNotBlank() && selectedTerminalId.value.isNotBlank(),
                shape    = RoundedCornerShape(10.dp),
            ) {
                // Vincular is disabled while loading, so a second tap cannot start another link
                // during the spinner.
                if (loading.value) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Vincular")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { }
        },
        title = {
            Text("Agregar terminal Mercado Pago")
        },
        text = {
            dialogContent(
                scope                = scope,
                apiBaseUrl           = apiBaseUrl,
                accessToken          = accessToken,
                businessId           = businessId,
                label                = label,
                mpAccessToken        = mpAccessToken,
                storeId              = storeId,
                posId                = posId,
                pdvMode              = pdvMode,
                loading              = loading,
                message              = message,
                availableTerminals   = availableTerminals,
                selectedTerminalId   = selectedTerminalId,
            )
        },
        shape = RoundedCornerShape(16.dp),
    )
}
