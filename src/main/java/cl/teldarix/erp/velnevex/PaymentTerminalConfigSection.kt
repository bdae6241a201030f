/*
 * Shows and edits the payment terminals of one business: a list whose saved order is the fallback
 * priority, three dialogs that add Transbank, Mercado Pago or SumUp terminals, and a status panel
 * for the first SumUp terminal. PaymentTerminalConfigSection owns the shared state (the terminal
 * list, loading, saving and message) and passes those MutableState holders to helpers such as
 * reloadPaymentTerminals and persistPaymentTerminals, which write results back so the UI
 * recomposes. Loading asks ErpApi for the list and sorts it by priority. When a SumUp terminal is
 * added, the section builds the whole new list, persistPaymentTerminals renumbers it by position
 * and shows the server's reply. The dialogs only build ErpPaymentTerminal values and return them
 * through onSave, and the section launches the save in its own scope. SumUp login and reader state
 * are read from SumUpPos again whenever a counter is bumped.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Maps a terminal status to its badge colour, ignoring case, so "linked" and "LINKED" match. Any
 * value other than LINKED, OFFLINE or ERROR, PENDING included, takes the else colour. Keep these
 * cases in step with paymentTerminalStatusLabel so a badge's colour and text agree.
 */
private fun paymentTerminalStatusColor(status: String): Color = when (status.uppercase()) {
    "LINKED" -> Color(0xFF2E7D32)
    "OFFLINE" -> Color(0xFF616161)
    "ERROR" -> Color(0xFFC62828)
    else -> Color(0xFFE65100)
}

/**
 * Uses the same case-insensitive matching as the colour mapping. Every unrecognised status, for
 * example "PENDING" or "unknown", is labelled Pendiente.
 */
private fun paymentTerminalStatusLabel(status: String): String = when (status.uppercase()) {
    "LINKED" -> "Vinculado"
    "OFFLINE" -> "Offline"
    "ERROR" -> "Error"
    else -> "Pendiente"
}

private fun paymentTerminalConfigValue(config: JsonObject, key: String): String =
    config[key]?.jsonPrimitive?.contentOrNull ?: ""

// Loads the business's terminals, lowest priority value first. On failure the previous list stays
// and the error becomes the message.
internal suspend fun reloadPaymentTerminals(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loading: MutableState<Boolean>,
    message: MutableState<in String>,
    terminals: MutableState<List<ErpPaymentTerminal>>,
) {
    // Raising loading first swaps the list for the spinner and disables Actualizar while the
    // request runs.
    loading.value = true
    // Clears any earlier message so that a stale error or success note does not stay next to
    // freshly loaded data.
    message.value = ""
    try {
        // sortedBy is stable, so terminals that share a priority keep the server's order. For
        // example, [A(2), B(0), C(2)] from the server displays as B, A, C.
        terminals.value = ErpApi.getPaymentTerminals(apiBaseUrl, accessToken, businessId).sortedBy { it.priority }
    } catch (error: Exception) {
        // An exception without a message falls back to this text. It contains "No pud", so the
        // banner shows it with error styling.
        message.value = error.message ?: "No pudimos cargar terminales."
    } finally {
        // Lowered in finally, so the spinner stops on success, on failure and on cancellation
        // alike.
        loading.value = false
    }
}

// Saves the whole list: its order is the fallback priority. The list shown is the one the server keeps.
internal suspend fun persistPaymentTerminals(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    list: List<ErpPaymentTerminal>,
    successMessage: String,
) {
    // While saving is true, every row's switch and the Actualizar button are disabled until the
    // request ends.
    saving.value = true
    try {
        // Priorities are rewritten from list position, so gaps and duplicates disappear. For
        // example, [A(5), B(2), C(2)] is sent as A=0, B=1, C=2. Callers therefore change priority
        // by reordering the list, not by editing the field.
        val ordered = list.mapIndexed { index, terminal -> terminal.copy(priority = index) }
        // The local list is replaced only by the server's reply, sorted again, so any status or
        // value the server returns is what the rows show. If the call throws, terminals keeps its
        // previous list.
        terminals.value = ErpApi.savePaymentTerminals(apiBaseUrl, accessToken, businessId, ordered).sortedBy { it.priority }
        // Reached only after the save returned. The message is not cleared beforehand, so an older
        // message stays visible while the save runs.
        message.value = successMessage
    } catch (error: Exception) {
        // An exception without a message falls back to this fixed text.
        message.value = error.message ?: "No se pudo guardar terminales."
    } finally {
        // Cleared in finally so the disabled controls come back whatever the outcome.
        saving.value = false
    }
}

/**
 * Settings section for one business's payment terminals. It loads the list on entry and whenever
 * the API base URL, token or business changes. It then shows a spinner, an empty note or the
 * ordered rows, together with add buttons for three providers and a SumUp panel. All state lives
 * in remembered MutableState holders here; helpers mutate them from coroutines started in this
 * section's scope.
 */
@Composable
fun PaymentTerminalConfigSection(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
) {
    // Tied to this composable, so coroutines started from buttons and dialogs are cancelled when
    // the section leaves composition.
    val scope = rememberCoroutineScope()
    // Kept sorted by priority. It is always replaced with a new list and never mutated in place,
    // so Compose notices every change.
    val terminals = remember { mutableStateOf<List<ErpPaymentTerminal>>(emptyList()) }
    // Starts true so the first frame shows the spinner, not the empty-list note, until the first
    // load completes.
    val loading = remember { mutableStateOf(true) }
    // True for the duration of persistPaymentTerminals. Row switches and Actualizar read it to
    // stay disabled.
    val saving = remember { mutableStateOf(false) }
    // An empty string hides the banner. Both the load and the save helpers write here.
    val message = remember { mutableStateOf("") }
    // Each add dialog is composed only while its flag is true, so its remembered fields reset
    // every time it is reopened.
    val showTransbankDialog = remember { mutableStateOf(false) }
    val showMercadoPagoDialog = remember { mutableStateOf(false) }
    val showSumUpDialog = remember { mutableStateOf(false) }
    // A counter with no meaning of its own. Incrementing it restarts the SumUp status effect
    // below, which forces a fresh read from SumUpPos.
    val sumupStatusTick = remember { mutableStateOf(0) }
    val sumupLoggedIn = remember { mutableStateOf(false) }
    val sumupReaderConnected = remember { mutableStateOf(false) }
    // Passed to the SumUp action helpers. While it is true, Abrir SumUp and Activar are disabled.
    val sumupAction = remember { mutableStateOf(false) }
    // Editable copy of the SumUp terminal's affiliateKey, kept apart from the saved config until
    // Activar stores it.
    val affiliateDraft = remember { mutableStateOf("") }

    // Local wrapper that binds the current parameters and state holders, so callers only need a
    // coroutine to reload.
    suspend fun reload() {
        reloadPaymentTerminals(apiBaseUrl, accessToken, businessId, loading, message, terminals)
    }

    // Each SumUpPos query is wrapped on its own. If one throws, its flag keeps its previous value
    // and the other flag is still read.
    fun refreshSumUpStatus() {
        runCatching { SumUpPos.isLoggedIn() }.onSuccess { sumupLoggedIn.value = it }
        runCatching { SumUpPos.isReaderConnected() }.onSuccess { sumupReaderConnected.value = it }
    }

    // Only the first SumUp terminal in priority order drives the SumUp panel. Any later SumUp
    // terminals appear only as ordinary rows.
    val sumupTerminal = terminals.value.firstOrNull { it.provider == "sumup" }

    // Keyed on the terminal id and the tick, so status is read again when a SumUp terminal appears
    // or changes, and after every tick bump. With no SumUp terminal, or on an unsupported
    // platform, nothing is read and both flags keep their old values.
    LaunchedEffect(sumupTerminal?.id, sumupStatusTick.value) {
        if (sumupTerminal != null && SumUpPos.isSupported()) {
            refreshSumUpStatus()
        }
    }

    LaunchedEffect(sumupTerminal?.id) {
        // Resets the draft from the saved config only when the SumUp terminal's id changes. If the
        // same terminal is reloaded with a different key, the draft stays as the user typed it.
        affiliateDraft.value = sumupTerminal?.config?.get("affiliateKey")?.jsonPrimitive?.contentOrNull ?: ""
    }

    // Runs on first composition and again whenever any of the three keys changes, so switching
    // business reloads that business's terminals.
    LaunchedEffect(apiBaseUrl, accessToken, businessId) {
        reload()
    }

    if (showTransbankDialog.value) {
        // The Transbank dialog closes whether the save succeeded or failed; a failure shows only
        // in the message area.
        AddTransbankTerminalDialog(
            onDismiss = { showTransbankDialog.value = false },
            onSave = { created ->
                scope.launch {
                    // The dialog is hidden only after this call returns, so it stays open while
                    // the request runs.
                    addTransbankTerminal(created, terminals, apiBaseUrl, accessToken, businessId, saving, message)
                    showTransbankDialog.value = false
                }
            },
        )
    }

    if (showMercadoPagoDialog.value) {
        // The Mercado Pago dialog receives the API credentials itself, and closes on both outcomes.
        AddMercadoPagoTerminalDialog(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            onDismiss = { showMercadoPagoDialog.value = false },
            onSave = { created ->
                scope.launch {
                    // As with Transbank, the dialog is hidden only after this call returns.
                    addMercadoPagoTerminal(created, terminals, apiBaseUrl, accessToken, businessId, saving, message)
                    showMercadoPagoDialog.value = false
                }
            },
        )
    }

    if (showSumUpDialog.value) {
        // The SumUp dialog closes on both outcomes.
        AddSumUpTerminalDialog(
            onDismiss = { showSumUpDialog.value = false },
            onSave = { created ->
                scope.launch {
                    // Appends the new terminal with priority equal to the current count; three
                    // existing terminals give priority 3. persistPaymentTerminals then renumbers
                    // by index, so the new terminal ends up last in fallback order.
                    val list = terminals.value + created.copy(priority = terminals.value.size)
                    persistPaymentTerminals(apiBaseUrl, accessToken, businessId, saving, message, terminals, list, "Terminal SumUp agregada.")
                    // Bumped after the save returns, on success or failure, so the SumUp status is
                    // read again for the terminal the save may have added.
                    sumupStatusTick.value++
                    showSumUpDialog.value = false
                }
            },
        )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    "Terminales de pago",
                    color = AppColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Configura terminal activo y orden de fallback para esta caja.",
                    color = AppColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // Disabled while loading or saving, so this button never starts a second request that
            // would also write the terminal list.
            OutlinedButton(
                onClick = { scope.launch { reload() } },
                enabled = !loading.value && !saving.value,
                shape = RoundedCornerShape(10.dp),
            ) { Text("Actualizar") }
        }

        // The add-provider card is always shown, even while the list is loading.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = AppColors.surfaceAlt,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Agregar proveedor",
                    color = AppColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Each button only opens its dialog. Nothing is saved until that dialog's confirm
                // button is used.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { showTransbankDialog.value = true },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6B1D7A)),
                    ) { Text("Transbank", color = Color(0xFFF1F7FE), fontSize = 12.sp) }
                    Button(
                        onClick = { showMercadoPagoDialog.value = true },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF009EE3)),
                    ) { Text("Mercado Pago", color = Color(0xFFF1F7FE), fontSize = 12.sp) }
                    Button(
                        onClick = { showSumUpDialog.value = true },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A1A1A)),
                    ) { Text("SumUp / datáfono", color = Color(0xFFF1F7FE), fontSize = 12.sp) }
                }
            }
        }

        // The panel exists only when a SumUp terminal is present. t is that terminal, and the
        // Activar action captures it.
        sumupTerminal?.let { t ->
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = AppColors.surfaceAlt,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                "${t.label} — SumUp / datáfono",
                                color = AppColors.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Checks run in order: platform support, then login, then the reader,
                            // so the first missing step is the one reported. For example, a
                            // logged-in session without a reader shows the reader text.
                            Text(
                                if (!SumUpPos.isSupported()) {
                                    "Disponible solo en Android"
                                } else {
                                    when {
                                        !sumupLoggedIn.value -> "Sesión SumUp no iniciada — usa el zumbador para hacerlo"
                                        !sumupReaderConnected.value -> "Lector no emparejado o no disponible"
                                        else -> "Listo para cobrar"
                                    }
                                },
                                color = AppColors.textSecondary,
                                fontSize = 11.sp,
                            )
                        }
                        // The icon is highlighted only when both flags are true, the same case as
                        // "Listo para cobrar".
                        Icon(
                            imageVector = Icons.Filled.Contactless,
                            contentDescription = null,
                            tint = if (sumupLoggedIn.value && sumupReaderConnected.value)
                                Color(0xFF2E7D32) else Color(0xFFB0BEC5),
                            modifier = Modifier.size(20.dp),
                        )
                    }

                    // Repeats the login flag on its own, whatever the reader state.
                    Text(
                        if (sumupLoggedIn.value) "Sesión SumUp iniciada" else "Sesión SumUp no iniciada",
                        color = if (sumupLoggedIn.value) Color(0xFF2E7D32) else Color(0xFF8A8A8A),
                        fontSize = 12.sp,
                    )

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            enabled = SumUpPos.isSupported() && !sumupAction.value,
                            // SumUp's reader page opens through SumUpBridge; its result re-reads the status.
                            onClick = { scope.launch { openSumupReaderPage(sumupAction, message, sumupStatusTick) } },
                            shape = RoundedCornerShape(10.dp),
                        ) { Text("Abrir SumUp") }
                        // Only bumps the tick, and the status effect then reads SumUpPos again.
                        // Unlike Abrir SumUp, it is not blocked while sumupAction is true.
                        OutlinedButton(
                            enabled = SumUpPos.isSupported(),
                            onClick = { sumupStatusTick.value++ },
                            shape = RoundedCornerShape(10.dp),
                        ) { Text("Refrescar") }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Modifier.weight(1f) gives the field all the width the Activar button
                        // leaves free.
                        OutlinedTextField(
                            value = affiliateDraft.value,
                            onValueChange = { affiliateDraft.value = it },
                            label = { Text("Affiliate key de la pasarela (una sola vez)") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f),
                        )
                        // Requires platform support and a non-blank draft, and is blocked while a
                        // SumUp action is running. It does not look at the saving flag.
                        Button(
                            enabled = SumUpPos.isSupported() &&
                                affiliateDraft.value.isNotBlank() &&
                                !sumupAction.value,
                            onClick = {
                                scope.launch {
                                    // The key is stored with the terminal, then SumUp's login opens with it.
                                    saveAffiliateKey(affiliateDraft, terminals, t, apiBaseUrl, accessToken, businessId, saving, message, sumupStatusTick)
                                    sumupLogin(sumupAction, affiliateDraft, message, sumupStatusTick)
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1D2D5A)),
                        ) { Text("Activar", color = Color(0xFFF1F7FE), fontSize = 12.sp) }
                    }
                }
            }
        }

        // The spinner replaces the list during every reload, even when terminals were already on
        // screen.
        if (loading.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Cargando terminales...", color = AppColors.textSecondary, fontSize = 12.sp)
            }
        } else if (terminals.value.isEmpty()) {
            // Shown only after loading has finished with an empty list, which also happens when
            // the first load failed.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = AppColors.surfaceAlt,
            ) {
                Text(
                    "Sin terminales. Agrega uno arriba o ejecuta el backfill del monorepo.",
                    color = AppColors.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                )
            }
        } else {
            // Rows stay in the order the server returned them, which is the fallback priority. The
            // fixed 260dp height bounds the list, and longer lists scroll inside it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().height(260.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Item keys are terminal ids, so Compose keeps each row's state with its terminal
                // when rows move. Ids must be unique within the list, because LazyColumn rejects
                // duplicate keys.
                itemsIndexed(
                    terminals.value,
                    key = { _, item -> item.id },
                ) { index, t ->
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = AppColors.surfaceAlt,
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Column {
                                    Text(t.label, color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    // The provider is uppercased only for display. For example,
                                    // provider "sumup" with id "pt-123456" renders as "SUMUP ·
                                    // pt-123456".
                                    Text(
                                        t.provider.uppercase() + " · " + t.id,
                                        color = AppColors.textSecondary,
                                        fontSize = 11.sp,
                                    )
                                }
                                // Pill-shaped badge that uses the status colour at 16% opacity as
                                // the background and at full opacity for the text.
                                Surface(
                                    shape = RoundedCornerShape(999.dp),
                                    color = paymentTerminalStatusColor(t.status).copy(alpha = 0.16f),
                                    tonalElevation = 0.dp,
                                    shadowElevation = 0.dp,
                                ) {
                                    Text(
                                        paymentTerminalStatusLabel(t.status),
                                        color = paymentTerminalStatusColor(t.status),
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                    )
                                }
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text("Activo en esta caja", color = AppColors.textSecondary, fontSize = 10.sp)
                                    // There is no optimistic update. The switch keeps showing the
                                    // old value until the server returns the saved list, and
                                    // stays unchanged on failure. It is disabled while any save is
                                    // in flight.
                                    Switch(
                                        checked = t.enabled,
                                        enabled = !saving.value,
                                        onCheckedChange = TerminalCheckedToggle(scope, terminals, t, apiBaseUrl, accessToken, businessId, saving, message),
                                    )
                                }

                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Sube and Baja swap the terminal with its neighbour; the saved
                                    // list order is the fallback priority.
                                    OutlinedButton(
                                        onClick = MoveTerminalUpAction(index, scope, terminals, apiBaseUrl, accessToken, businessId, saving, message),
                                        shape = RoundedCornerShape(8.dp),
                                    ) { Text("Sube", fontSize = 11.sp) }
                                    OutlinedButton(
                                        onClick = MoveTerminalDownAction(index, scope, terminals, apiBaseUrl, accessToken, businessId, saving, message),
                                        shape = RoundedCornerShape(8.dp),
                                    ) { Text("Baja", fontSize = 11.sp) }
                                }
                            }

                            // Shows the stored priority. After a save through
                            // persistPaymentTerminals it equals the row's index, so the third row
                            // shows 2.
                            Text(
                                "Prioridad fallback: ${t.priority}",
                                color = AppColors.textMuted,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }

        // The banner appears only for a non-empty message, and success and error texts share it.
        message.value.takeIf { it.isNotEmpty() }?.let { msg ->
            // Messages that mention an error or a failure ("no pud…") are shown in error colours.
            val isError = msg.contains("error", ignoreCase = true) || msg.contains("no pud", ignoreCase = true)
            // For example, "No pudimos cargar terminales." gets the error colours and warning
            // icon, while "Terminal SumUp agregada." gets the success colours and save icon.
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(if (isError) 0xFFFFEBEE else 0xFFE8F5E9),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The icon and text colours follow the same isError flag as the background.
                    Icon(
                        imageVector = if (isError) Icons.Filled.Warning else Icons.Filled.Save,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (isError) Color(0xFFC62828) else Color(0xFF2E7D32),
                    )
                    Text(
                        text = msg,
                        color = if (isError) Color(0xFFC62828) else Color(0xFF2E7D32),
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * Form for a Transbank terminal on a serial port. The field values live only in this dialog's
 * remembered state, so cancelling and reopening starts again from the defaults. Confirm passes the
 * fields to onSaveTransbankTerminal, which builds the terminal and calls onSave. The dialog makes
 * no network request itself.
 */
@Composable
private fun AddTransbankTerminalDialog(onDismiss: () -> Unit, onSave: (ErpPaymentTerminal) -> Unit) {
    // The prefilled name meets the name requirement until the user clears it.
    val label = remember { mutableStateOf("Transbank POS") }
    val port = remember { mutableStateOf("") }
    // Kept as text. It is not checked to be numeric and is stored as a string.
    val baudRate = remember { mutableStateOf("115200") }
    val commerceCode = remember { mutableStateOf("") }
    val terminalId = remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        Button(onClick = { onSaveTransbankTerminal(onSave, label.value, port.value, baudRate.value, commerceCode.value, terminalId.value) },
        // Saving requires both a name and a serial port.
        enabled = label.value.isNotBlank() && port.value.isNotBlank(), shape = RoundedCornerShape(10.dp)) {
            Text("Agregar")
        }
    }, dismissButton = {
        TextButton(onClick = onDismiss) {
            Text("Cancelar")
        }
    }, title = {
        Text("Agregar terminal Transbank")
    }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("Configuración nativa del kiosk Android. Ejecución de cobro irá sobre `mposintegrado.aar`.", color = AppColors.textSecondary, fontSize = 12.sp)
            OutlinedTextField(value = label.value, onValueChange = {
                label.value = it
            }, label = {
                Text("Nombre")
            }, singleLine = true)
            // Free text. The only check is that it is not blank before Agregar is enabled.
            OutlinedTextField(value = port.value, onValueChange = {
                port.value = it
            }, label = {
                Text("Puerto serial")
            }, placeholder = {
                Text("Ej: COM5 o /dev/ttyUSB0")
            }, singleLine = true)
            OutlinedTextField(value = baudRate.value, onValueChange = {
                baudRate.value = it
            }, label = {
                Text("Baud rate")
            }, singleLine = true)
            OutlinedTextField(value = commerceCode.value, onValueChange = {
                commerceCode.value = it
            }, label = {
                Text("Código comercio (opcional)")
            }, singleLine = true)
            OutlinedTextField(value = terminalId.value, onValueChange = {
                terminalId.value = it
            }, label = {
                Text("ID terminal (opcional)")
            }, singleLine = true)
        }
    }, shape = RoundedCornerShape(16.dp))
}

// Builds a new pending Transbank terminal from the dialog fields and hands it to onSave.
private fun onSaveTransbankTerminal(
  onSave: (ErpPaymentTerminal) -> Unit,
  label: String,
  port: String,
  baudRate: String,
  commerceCode: String,
  terminalId: String
) {
  // Ids are random. nextInt's upper bound is exclusive, so they run from pt-100000 to pt-999998. A
  // new terminal starts enabled, at priority 0 and in PENDING, so its badge reads Pendiente.
  val terminal = ErpPaymentTerminal(
    id = "pt-${Random.nextInt(100000, 999999)}",
    provider = "transbank",
    label = label.trim().ifBlank { "Transbank POS" },
    enabled = true,
    priority = 0,
    status = "PENDING",
    config = buildJsonObject {
      // A fixed connectionMode value recorded for every Transbank terminal built here.
      put("connectionMode", JsonPrimitive("android_native"))
      put("port", JsonPrimitive(port.trim()))
      // A blank baud rate falls back to "115200", so a cleared field still stores a value. Any
      // other text, numeric or not, is stored trimmed.
      put("baudRate", JsonPrimitive(baudRate.trim().ifBlank { "115200" }))
      // Optional fields are only stored when filled in.
      if (commerceCode.isNotBlank()) {
        put("commerceCode", JsonPrimitive(commerceCode.trim()))
      }
      if (terminalId.isNotBlank()) {
        put("terminalId", JsonPrimitive(terminalId.trim()))
      }
    }
  )
  // In the section, this terminal is passed on to addTransbankTerminal.
  onSave(terminal)
}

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
    // Scope tied to the dialog. A listing or link still running when the dialog leaves composition
    // is cancelled with it.
    val scope = rememberCoroutineScope()

    val label = remember { mutableStateOf("Mercado Pago Point") }
    // The Mercado Pago token the user types. It is separate from accessToken, which the section
    // uses with ErpApi.
    val mpAccessToken = remember { mutableStateOf("") }
    val storeId = remember { mutableStateOf("") }
    val posId = remember { mutableStateOf("") }
    // Filled by the listing. Its ids are the values selectedTerminalId refers to.
    val availableTerminals = remember { mutableStateOf<List<MercadoPagoPointTerminal>>(emptyList()) }
    // Null means no terminal is chosen, which keeps Vincular disabled.
    val selectedTerminalId = remember { mutableStateOf<String?>(null) }
    // PDV mode starts on. The switch and the second chip both edit this one state.
    val pdvMode      = remember { mutableStateOf(true) }
    val loading      = remember { mutableStateOf(false) }
    // Null hides the message line. The listing and linking helpers set it.
    val message      = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick  = {
                    saveSelectedTerminal(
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
                enabled  = !loading.value && mpAccessToken.value.isNotBlank() && !selectedTerminalId.value.isNullOrBlank(),
                shape    = RoundedCornerShape(10.dp),
            ) {
                // While loading, the button shows a spinner instead of Vincular and is also
                // disabled.
                if (loading.value) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Vincular")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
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
                setPdvMode           = pdvMode,
                loading              = loading,
                message              = message,
                terminals            = availableTerminals,
                selectedTerminalId   = selectedTerminalId,
            )
        },
        shape = RoundedCornerShape(16.dp),
    )
}

private fun labelValue(label: MutableState<String>) = label.value

private fun setLabelValue(label: MutableState<String>, value: String) {
    label.value = value
}

private fun mpAccessTokenValue(mpAccessToken: MutableState<String>) =
    mpAccessToken.value

private fun setMpAccessTokenValue(mpAccessToken: MutableState<String>, value: String) {
    mpAccessToken.value = value
}

private fun storeIdValue(storeId: MutableState<String>) = storeId.value

private fun setStoreIdValue(storeId: MutableState<String>, value: String) {
    storeId.value = value
}

private fun posIdValue(posId: MutableState<String>) = posId.value

private fun setPosIdValue(posId: MutableState<String>, value: String) {
    posId.value = value
}

private fun terminalsValue(terminals: MutableState<List<MercadoPagoPointTerminal>>) =
    terminals.value

private fun setTerminalsValue(
    terminals: MutableState<List<MercadoPagoPointTerminal>>,
    value: List<MercadoPagoPointTerminal>,
) {
    terminals.value = value
}

private fun selectedTerminalIdValue(selectedTerminalId: MutableState<String?>) =
    selectedTerminalId.value

private fun setSelectedTerminalIdValue(
    selectedTerminalId: MutableState<String?>,
    value: String?,
) {
    selectedTerminalId.value = value
}

private fun pdvModeValue(pdvMode: MutableState<Boolean>) = pdvMode.value

private fun setPdvModeValue(pdvMode: MutableState<Boolean>, value: Boolean) {
    pdvMode.value = value
}

private fun loadingValue(loading: MutableState<Boolean>) = loading.value

private fun setLoadingValue(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun messageValue(message: MutableState<String>) = message.value

private fun setMessageValue(message: MutableState<String>, value: String) {
    message.value = value
}

// Saves the selected terminal in a coroutine; does nothing when no listed terminal matches the selection.
private fun saveSelectedTerminal(
    scope: kotlinx.coroutines.CoroutineScope,
    terminals: MutableState<List<MercadoPagoPointTerminal>>,
    selectedTerminalId: MutableState<String?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onSave: (ErpPaymentTerminal) -> Unit,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    pdvMode: MutableState<Boolean>,
    mpAccessToken: MutableState<String>,
    label: MutableState<String>,
) {
    // Looks up the selection in the current list, so a listing that no longer contains the chosen
    // terminal makes Vincular do nothing. For example, selection "X" with the list [A, B] returns
    // early.
    val terminal = terminalsValue(terminals).firstOrNull {
        it.id == selectedTerminalIdValue(selectedTerminalId)
    } ?: return
    // Runs in the dialog's scope, so it is cancelled if the dialog leaves composition first.
    scope.launch {
        linkMercadoPagoTerminal(
            apiBaseUrl,
            accessToken,
            businessId,
            terminal,
            onSave,
            loading,
            message,
            pdvMode,
            mpAccessToken,
            label,
        )
    }
}

/**
 * The body of the Mercado Pago dialog. Every field is a caller-owned MutableState, so the caller
 * keeps the entered values, the discovered terminals and the last message.
 */
@Composable
private fun dialogContent(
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
) {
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
        // The Store and POS IDs are handed to the listing helper together with the Mercado Pago
        // token.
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
            // Bound to the same state as the "Configurar como se muestra" chip below, so the two
            // always agree.
            Switch(
                checked = setPdvMode.value,
                onCheckedChange = { setPdvMode.value = it },
            )
        }

        // Listing asks the Mercado Pago account of the token for its Point terminals.
        Button(
            onClick = {
                launchMercadoPagoTerminalFetch(
                    scope, apiBaseUrl, accessToken, businessId, loading, message,
                    mpAccessToken, storeId, posId, terminals, selectedTerminalId,
                )
            },
            enabled = !loading.value && mpAccessToken.value.isNotBlank(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF009EE3),
            ),
        ) {
            Text("Listar terminales")
        }

        // The choice list appears only after a listing has returned at least one terminal.
        if (terminals.value.isNotEmpty()) {
            Text("Selecciona terminal", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                terminals.value.forEach { discoveredTerminal ->
                    val selected = selectedTerminalId.value == discoveredTerminal.id
                    // Tapping a card stores its id. Only one id is held, so choosing another card
                    // replaces the selection; picking B after A leaves only B highlighted.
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
                            // Shows the store, POS and operating mode as the listing reported
                            // them, so the user can match the card to the IDs typed above.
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
            // The colour rule is a case-sensitive substring test. Any text containing "No " is
            // shown as an error, and everything else in the success colour.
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
            // Toggles the same pdvMode state as the switch above. Tapping it flips the switch too.
            FilterChip(
                selected = setPdvMode.value,
                onClick = { setPdvMode.value = !setPdvMode.value },
                label = { Text("Configurar como se muestra") },
            )
        }
    }
}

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
    terminalsState: MutableState<List<MercadoPagoPointTerminal>>,
    selectedTerminalIdState: MutableState<String?>,
) {
    // Returns at once. Results arrive only through the state holders passed in, which the dialog
    // reads on recomposition.
    scope.launch {
        discoverMercadoPagoTerminals(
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
 * Form for a SumUp reader. The label and affiliate key live only while the dialog is shown, and
 * Guardar is enabled only when both are non-blank. The built terminal goes to onSave; in the
 * section, onSave appends it to the list and persists the whole list.
 */
@Composable
private fun AddSumUpTerminalDialog(
    onDismiss: () -> Unit,
    onSave: (ErpPaymentTerminal) -> Unit,
) {
    val labelState = remember { mutableStateOf("SumUp Reader") }
    val affiliateKeyState = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSumUpTerminalSave(labelState, affiliateKeyState, onSave) },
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

// Builds a new SumUp terminal from the dialog's label and affiliate key and passes it to onSave.
private fun onSumUpTerminalSave(
    label: MutableState<String>,
    affiliateKey: MutableState<String>,
    onSave: (ErpPaymentTerminal) -> Unit,
) {
    // Same random id scheme as Transbank: pt- followed by a number from 100000 to 999998. The new
    // terminal starts enabled.
    val newTerminal = ErpPaymentTerminal(
        id = "pt-${Random.nextInt(100_000, 999_999)}",
        provider = "sumup",
        label = label.value.trim().ifBlank { "SumUp Reader" },
        enabled = true,
        0,
        "PENDING",
        config = buildJsonObject {
            // A fixed connectionMode value recorded for every SumUp terminal built here.
            put("connectionMode", JsonPrimitive("android_ble_sdk"))
            // The dialog already requires a non-blank key, so on that path the key is always
            // stored, trimmed. The SumUp panel later reads it back into the affiliate draft.
            if (affiliateKey.value.isNotBlank()) {
                put("affiliateKey", JsonPrimitive(affiliateKey.value.trim()))
            }
        },
    )
    // In the section, onSave appends this terminal with priority equal to the list size and saves
    // the full list.
    onSave(newTerminal)
}
