package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the Mercado Pago terminal lookup in the dialog's coroutine scope.
private fun launchMercadoPagoTerminalFetch(
    scope: CoroutineScope,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loadingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    mpAccessTokenState: MutableState<String>,
    storeIdState: MutableState<String>,
    posIdState: MutableState<String>,
    terminalsState: MutableState<List<ErpPaymentTerminal>>,
    selectedTerminalIdState: MutableState<String?>,
) {
    // Returns right away and the lookup runs in the coroutine, so cancelling the scope also
    // cancels the lookup.
    scope.launch {
        // Arguments are positional and several share the type MutableState<String>, so swapping
        // mpAccessTokenState, storeIdState or posIdState would still compile while writing results
        // into the wrong field.
        fetchMercadoPagoTerminals(
            apiBaseUrl,
            accessToken,
            businessId,
            loadingState,
            messageState,
            mpAccessTokenState,
            storeIdState,
            posIdState,
            terminalsState,
            selectedTerminalIdState,
        )
    }
}

/**
 * Holds its own field state, so typed values are lost once the dialog leaves composition.
 */
@Composable
private fun AddSumUpTerminalDialog(
    onDismiss: () -> Unit,
    onSave: (ErpPaymentTerminal) -> Unit,
) {
    // Starts with a non-blank label, so at first only an empty key keeps Guardar disabled.
    val labelState = remember { mutableStateOf("SumUp Reader") }
    val affiliateKeyState = remember { mutableStateOf("") }
    // Tapping outside and pressing Cancelar both close through onDismiss, so neither saves.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { saveSumUpTerminal(onSave, labelState, affiliateKeyState) },
                enabled = labelState.value.isNotBlank() && affiliateKeyState.value.isNotBlank(),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text("Guardar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancelar")
            }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null description keeps screen readers from announcing the icon, since the
                // title text beside it already reads out.
                Icon(Icons.Filled.AddCard, contentDescription = null)
                Text("Agregar lector SumUp")
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "Lector SumUp por Bluetooth (Air, Solo, 3G, PIN+). Requiere la Affiliate Key de tu cuenta SumUp (developer.sumup.com) vinculada a esta app.",
                    color = AppColors.textSecondary,
                    fontSize = 12.sp,
                )
                OutlinedTextField(
                    value = labelState.value,
                    onValueChange = { labelState.value = it },
                    label = { Text("Etiqueta") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = affiliateKeyState.value,
                    onValueChange = { affiliateKeyState.value = it },
                    label = { Text("Affiliate Key SumUp") },
                    placeholder = { Text("Pegá la Affiliate Key de tu app SumUp") },
                    singleLine = true,
                )
            }
        },
        shape = RoundedCornerShape(16.dp),
    )
}
