package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dialog for adding a Mercado Pago Point terminal. Every field is a caller-owned MutableState, so
 * the caller keeps the entered values, the discovered terminals and the last message after this
 * dialog closes.
 */
@Composable
private fun AddMercadoPagoTerminalDialog(
    scope: CoroutineScope,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    label: MutableState<String>,
    mpAccessToken: MutableState<String>,
    storeId: MutableState<String>,
    posId: MutableState<String>,
    setPdvMode: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    terminals: MutableState<List<MercadoPagoPointTerminal>>,
    selectedTerminalId: MutableState<String?>,
    onCreated: (PaymentTerminal) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val payload = MercadoPagoPointConfigPayload(
                    terminalLabel = label.value.trim().takeIf { it.isNotBlank() },
                    mercadoPagoAccessToken = mpAccessToken.value.trim(),
                    externalStoreId = storeId.value.trim(),
                    externalPosId = posId.value.trim(),
                    operatingMode = if (setPdvMode.value) "PDV" else "STANDALONE",
                )
                scope.launch {
                    loading.value = true
                    message.value = null
                    // A discovered terminal is selected whenever a listing returned at least one
                    // result, because clicking a row only ever sets an id. An empty or failed
                    // listing leaves the id null, so saving falls back to configure.
                    val result = if (selectedTerminalId.value != null) {
                        ApiClient.selectMercadoPagoPointTerminalDetailed(
                            baseUrl = apiBaseUrl,
                            accessToken = accessToken,
                            businessId = businessId,
                            terminalId = selectedTerminalId.value!!,
                            payload = payload,
                        )
                    } else {
                        ApiClient.configureMercadoPagoPointDetailed(
                            baseUrl = apiBaseUrl,
                            accessToken = accessToken,
                            businessId = businessId,
                            payload = payload,
                        )
                    }
                    // onCreated receives the terminal before the dialog is dismissed.
                    result.onSuccess {
                        onCreated(it)
                        message.value = "Terminal guardado correctamente."
                        onDismiss()
                    }.onFailure {
                        message.value = "Error al guardar terminal: ${it.message}"
                    }
                    // This runs after success and after failure, so the buttons are enabled again
                    // in both cases.
                    loading.value = false
                }
            }, enabled = !loading.value && mpAccessToken.value.isNotBlank()) {
                Text("Guardar terminal")
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.End) {
                // Closing is disabled while a request runs.
                TextButton(onClick = onDismiss, enabled = !loading.value) { Text("Cerrar") }
            }
        },
        title = { Text("Agregar terminal Mercado Pago") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = label.value,
                    onValueChange = { label.value = it },
                    label = { Text("Nombre del terminal (opcional)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = mpAccessToken.value,
                    onValueChange = { mpAccessToken.value = it },
                    label = { Text("MP Access Token") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = storeId.value,
                    onValueChange = { storeId.value = it },
                    label = { Text("Store ID (obligatorio para PDV)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = posId.value,
                    onValueChange = { posId.value = it },
                    label = { Text("POS ID (obligatorio para PDV)") },
                    singleLine = true,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Cambiar terminal a modo PDV", color = AppColors.textPrimary, fontSize = 12.sp)
                    Switch(
                        checked = setPdvMode.value,
                        onCheckedChange = { setPdvMode.value = it },
                    )
                }

                // Listing also needs the token field to be filled, although the request itself
                // sends only the business and the session token.
                Button(
                    onClick = {
                        scope.launch {
                            loading.value = true
                            message.value = null
                            // The list and the selection are cleared before the request. A failed
                            // listing then leaves nothing selected, and saving uses the configure
                            // path.
                            terminals.value = emptyList()
                            selectedTerminalId.value = null
                            val result = ApiClient.listMercadoPagoTerminals(
                                baseUrl = apiBaseUrl,
                                accessToken = accessToken,
                                businessId = businessId,
                            )
                            result.onSuccess {
                                terminals.value = it
                                // The first result is preselected, so saving targets a real
                                // terminal without an extra tap. An empty list yields null.
                                selectedTerminalId.value = it.firstOrNull()?.id
                                // A null message hides the status line when terminals were found.
                                message.value = if (it.isEmpty()) {
                                    "No se encontraron terminales para este token de MP."
                                } else {
                                    null
                                }
                            }.onFailure {
                                message.value = "Error al listar terminales: ${it.message}"
                            }
                            loading.value = false
                        }
                    },
                    enabled = !loading.value && mpAccessToken.value.isNotBlank(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF009EE3),
                    ),
                ) {
                    Text("Listar terminales")
                }

                // The picker appears only after a listing returned at least one terminal.
                if (terminals.value.isNotEmpty()) {
                    Text("Selecciona terminal", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        terminals.value.forEach { discoveredTerminal ->
                            val selected = selectedTerminalId.value == discoveredTerminal.id
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selectedTerminalId.value = discoveredTerminal.id },
                                shape = RoundedCornerShape(10.dp),
                                color = if (selected) Color(0xFFE3F2FD) else AppColors.surfaceAlt,
                                border = BorderStroke(
                                    1.dp,
                                    if (selected) Color(0xFF009EE3) else AppColors.border,
                                ),
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(3.dp),
                                ) {
                                    Text(
                                        text = discoveredTerminal.id,
                                        color = AppColors.textPrimary,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Text(
                                        text = "Store ${discoveredTerminal.storeId} · POS ${discoveredTerminal.posId} · ${discoveredTerminal.operatingMode}",
                                        color = AppColors.textSecondary,
                                        fontSize = 10.sp,
                                    )
                                }
                            }
                        }
                    }
                }

                message.value?.let {
                    // The colour is chosen from the text: a message containing "No ", such as the
                    // empty-listing notice, renders red.
                    Text(it, color = if (it.contains("No ")) Color(0xFFC62828) else Color(0xFF2E7D32), fontSize = 11.sp)
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = true,
                        onClick = { },
                        label = { Text("Modo asignado: PDV") },
                    )
                    // This chip toggles the same state as the switch above, so the two always show
                    // the same value.
                    FilterChip(
                        selected = setPdvMode.value,
                        onClick = { setPdvMode.value = !setPdvMode.value },
                        label = { Text("Configurar como se muestra") },
                    )
                }
            }
        },
    )
}
