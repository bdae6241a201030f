package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// SumUp terminal card content: status header, session and reader controls,
// and the affiliate key field used to pair the reader on the server.
@Composable
private fun PaymentTerminalConfigSectionContent(
  scope: CoroutineScope,
  sumupTerminal: ErpPaymentTerminal,
  apiBaseUrl: String,
  accessToken: String,
  businessId: String,
  sumupLoggedInState: MutableState<Boolean>,
  sumupReaderConnectedState: MutableState<Boolean>,
  affiliateDraftState: MutableState<String>,
  sumupActionState: MutableState<Boolean>,
  messageState: MutableState<String?>,
  sumupStatusTickState: MutableState<Int>,
  terminalsState: MutableState<List<ErpPaymentTerminal>>,
  savingState: MutableState<Boolean>,
) {
  val sumupLoggedIn by sumupLoggedInState
  val sumupReaderConnected by sumupReaderConnectedState
  var affiliateDraft by affiliateDraftState
  var sumupAction by sumupActionState
  var message by messageState
  var sumupStatusTick by sumupStatusTickState
  var terminals by terminalsState
  var saving by savingState
  Column(
      modifier = Modifier.fillMaxWidth().padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
          "SumUp · ${sumupTerminal.label}",
          color = AppColors.textPrimary,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
      )
      if (!SumUpPos.isSupported()) {
        Text("Solo Android", color = AppColors.textSecondary, fontSize = 11.sp)
      }
    }
    if (SumUpPos.isSupported()) {
      Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
      ) {
        // The chips only show status; their clicks do nothing.
        FilterChip(
            selected = sumupLoggedIn,
            onClick = {},
            label = { Text(if (sumupLoggedIn) "Sesión activa" else "Sin sesión", fontSize = 11.sp) },
        )
        FilterChip(
            selected = sumupReaderConnected,
            onClick = {},
            label = {
              Text(
                  if (sumupReaderConnected) "Lector conectado" else "Lector sin vincular",
                  fontSize = 11.sp,
              )
            },
        )
      }
      OutlinedTextField(
          value = affiliateDraft,
          onValueChange = { affiliateDraft = it },
          modifier = Modifier.fillMaxWidth(),
          singleLine = true,
          label = { Text("Affiliate key") },
      )
      Row(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
      ) {
        // Only scope is a key because affiliateDraft and the other values are read through their
        // MutableState delegates when the coroutine runs. The remembered lambda therefore sends
        // the current draft, not the one from the first composition.
        val onLogin = remember(scope) {
          {
            scope.launch {
              // Setting sumupAction disables all three session buttons until the finally block
              // clears it, even after a failure.
              sumupAction = true
              message = null
              try {
                SumUpPos.login(affiliateDraft)
                message = "Sesión SumUp iniciada."
                // The tick is bumped only after a successful call, so the status does not refresh
                // on failure.
                sumupStatusTick += 1
              } catch (e: Exception) {
                // A null exception message falls back to a fixed text, so the user always sees
                // something.
                message = e.message ?: "No se pudo iniciar sesión en SumUp."
              } finally {
                sumupAction = false
              }
            }
            // Ending with Unit makes the lambda's type () -> Unit instead of returning the
            // launched Job, so it fits Button's onClick.
            Unit
          }
        }
        Button(
            onClick = onLogin,
            enabled = !sumupAction && affiliateDraft.isNotBlank(),
            shape = RoundedCornerShape(10.dp),
        ) { Text("Iniciar sesión") }
        val onReconnect = remember(scope) {
          {
            scope.launch {
              sumupAction = true
              message = null
              try {
                SumUpPos.autoConnect()
                message = "Lector conectado."
                sumupStatusTick += 1
              } catch (e: Exception) {
                message = e.message ?: "No se pudo conectar el lector."
              } finally {
                sumupAction = false
              }
            }
            Unit
          }
        }
        OutlinedButton(
            onClick = onReconnect,
            enabled = !sumupAction && sumupLoggedIn,
            shape = RoundedCornerShape(10.dp),
        ) { Text("Reconectar lector") }
        // Logout runs synchronously and bumps the tick right away, with no busy flag or message.
        OutlinedButton(
            onClick = {
              SumUpPos.logout()
              sumupStatusTick += 1
            },
            enabled = !sumupAction && sumupLoggedIn,
            shape = RoundedCornerShape(10.dp),
        ) { Text("Cerrar sesión") }
      }
      if (affiliateDraft.isNotBlank()) {
        // Unlike the login lambda, this one captures plain parameters, so each is a key. A new
        // token, base URL, business or terminal rebuilds the lambda instead of reusing the old
        // values.
        val onPair = remember(scope, sumupTerminal, apiBaseUrl, accessToken, businessId) {
          {
            scope.launch {
              // Pairing is guarded by saving, not sumupAction, so it can run while a login or
              // reconnect is in progress.
              saving = true
              message = null
              try {
                terminals = PaymentTerminalApi.pairSumUp(
                    baseUrl = apiBaseUrl,
                    accessToken = accessToken,
                    businessId = businessId,
                    affiliateKey = affiliateDraft,
                    terminalId = sumupTerminal.id,
                    label = sumupTerminal.label.ifBlank { "SumUp SOLO" },
                )
                // The draft is cleared only on success. That also hides this button, since the
                // block shows only for a non-blank key. On failure the key stays for a retry.
                affiliateDraft = ""
                message = "Lector SumUp vinculado en el servidor."
                sumupStatusTick += 1
              } catch (e: Exception) {
                message = e.message ?: "No se pudo vincular el lector."
              } finally {
                saving = false
              }
            }
            Unit
          }
        }
        OutlinedButton(
            onClick = onPair,
            enabled = !saving,
            shape = RoundedCornerShape(10.dp),
        ) { Text("Vincular lector en el servidor") }
      }
      Text(
          "La sesión se guarda en el dispositivo; el cobro se lanza desde Nueva Venta → TARJETA → Cobrar (aparece \"Esperando pago\").",
          color = AppColors.textSecondary,
          fontSize = 11.sp,
      )
    } else {
      Text(
          "Los lectores SumUp se vinculan por BLE desde la app Android.",
          color = AppColors.textSecondary,
          fontSize = 12.sp,
      )
    }
  }
}
