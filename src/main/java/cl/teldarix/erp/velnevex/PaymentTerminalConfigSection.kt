package cl.teldarix.erp.velnevex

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
import androidx.compose.material.icons.filled.Contactless
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Matching ignores case ("linked" equals "LINKED"). Any other status, including an empty one, gets
 * the orange pending colour.
 */
private fun paymentTerminalStatusColor(status: String): Color = when (status.uppercase()) {
    "LINKED" -> Color(0xFF2E7D32)
    "OFFLINE" -> Color(0xFF616161)
    "ERROR" -> Color(0xFFC62828)
    else -> Color(0xFFE65100)
}

/**
 * Unknown or empty statuses are labelled "Pendiente", matching the orange colour above.
 */
private fun paymentTerminalStatusLabel(status: String): String = when (status.uppercase()) {
    "LINKED" -> "Vinculado"
    "OFFLINE" -> "Offline"
    "ERROR" -> "Error"
    else -> "Pendiente"
}

/**
 * A missing key or a JSON null yields "". kotlinx jsonPrimitive throws if the value is an object
 * or array.
 */
private fun paymentTerminalConfigValue(config: JsonObject, key: String): String =
    config[key]?.jsonPrimitive?.contentOrNull ?: ""

@Composable
fun PaymentTerminalConfigSection(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
) {
    val scope = rememberCoroutineScope()
    val terminals = remember { mutableStateOf<List<ErpPaymentTerminal>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val showTransbankDialog = remember { mutableStateOf(false) }
    val showMercadoPagoDialog = remember { mutableStateOf(false) }
    val showSumUpDialog = remember { mutableStateOf(false) }
    // This is a counter whose only purpose is to be incremented to re-trigger the SumUp status
    // effect.
    val sumupStatusTick = remember { mutableStateOf(0) }
    val sumupLoggedIn = remember { mutableStateOf(false) }
    val sumupReaderConnected = remember { mutableStateOf(false) }
    // This is true while an Abrir SumUp or Activar coroutine is running.
    val sumupAction = remember { mutableStateOf(false) }
    val affiliateDraft = remember { mutableStateOf("") }

    // The message is cleared before loading. On failure the list is emptied and the error text
    // becomes the message, so the empty-state card and the error both show.
    suspend fun reload() {
        loading.value = true
        message.value = null
        val r = com.eclyp.flow.core.data.PaymentTerminalsRemoteDataSource(apiBaseUrl)
            .list(accessToken, businessId)
        // A failure without a message falls back to the fixed Spanish text.
        terminals.value = r.getOrElse { e ->
            message.value = e.message ?: "No se pudo cargar terminales."
            emptyList()
        }
        loading.value = false
    }

    // Each probe is wrapped on its own. If one throws, only its flag keeps the previous value and
    // the other probe still updates.
    fun refreshSumUpStatus() {
        runCatching { SumUpPos.isLoggedIn() }.onSuccess { sumupLoggedIn.value = it }
        runCatching { SumUpPos.isReaderPaired() }.onSuccess { sumupReaderConnected.value = it }
    }

    // Only the first terminal whose provider is exactly "sumup" drives the SumUp panel and its
    // status checks. It is recomputed on every recomposition from the current list.
    val sumupTerminal = terminals.value.firstOrNull { it.provider == "sumup" }

    // The effect re-runs when the SumUp terminal appears, changes id, or sumupStatusTick is
    // bumped. Bumping the tick is the only way to re-read login and reader state without a new
    // terminal.
    LaunchedEffect(sumupTerminal?.id, sumupStatusTick.value) {
        if (sumupTerminal != null && SumUpPos.isSupported()) {
            refreshSumUpStatus()
        }
    }

    // This effect is keyed only on the SumUp terminal id. Replacing that terminal with a server
    // copy under the same id (after Activar or a reload) keeps the user's typed draft. A missing
    // or null affiliateKey seeds an empty draft.
    LaunchedEffect(sumupTerminal?.id) {
        affiliateDraft.value = sumupTerminal?.config?.get("affiliateKey")?.jsonPrimitive?.contentOrNull ?: ""
    }

    // This runs on first composition and again whenever the URL, token or business changes, so a
    // business switch reloads the list.
    LaunchedEffect(apiBaseUrl, accessToken, businessId) {
        reload()
    }

    if (showTransbankDialog.value) {
        // The Transbank dialog closes whether the create succeeded or failed; a failure shows only
        // in the message area. A created terminal is appended locally instead of reloading the
        // list.
        AddTransbankTerminalDialog(
            onDismiss = { showTransbankDialog.value = false },
            onSave = { created ->
                scope.launch {
                    val saved = com.eclyp.flow.core.data.PaymentTerminalsRemoteDataSource(apiBaseUrl)
                        .create(
                            accessToken = accessToken,
                            businessId = businessId,
                            name = created.name,
                            provider = "transbank",
                            config = created.config,
                        )
                    saving.value = true
                    saved.onSuccess { t ->
                        terminals.value = terminals.value + t
                    }.onFailure { e ->
                        message.value = e.message ?: "No se pudo crear el terminal."
                    }
                    saving.value = false
                    showTransbankDialog.value = false
                }
            },
        )
    }

    if (showMercadoPagoDialog.value) {
        // The Mercado Pago dialog receives the API credentials itself. Created terminals are
        // appended locally, and the dialog closes on both outcomes.
        AddMercadoPagoTerminalDialog(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            onDismiss = { showMercadoPagoDialog.value = false },
            onSave = { created ->
                scope.launch {
                    val saved = com.eclyp.flow.core.data.PaymentTerminalsRemoteDataSource(apiBaseUrl)
                        .create(
                            accessToken = accessToken,
                            businessId = businessId,
                            name = created.name,
                            provider = "mercadopago",
                            config = created.config,
                        )
                    saving.value = true
                    saved.onSuccess { t ->
                        terminals.value = terminals.value + t
                    }.onFailure { e ->
                        message.value = e.message ?: "No se pudo crear el terminal."
                    }
                    saving.value = false
                    showMercadoPagoDialog.value = false
                }
            },
        )
    }

    if (showSumUpDialog.value) {
        // Created SumUp terminals are appended locally, and the dialog closes on both outcomes.
        AddSumUpTerminalDialog(
            onDismiss = { showSumUpDialog.value = false },
            onSave = { created ->
                scope.launch {
                    val saved = com.eclyp.flow.core.data.PaymentTerminalsRemoteDataSource(apiBaseUrl)
                        .create(
                            accessToken = accessToken,
                            businessId = businessId,
                            name = created.name,
                            provider = "sumup",
                            config = created.config,
                        )
                    saving.value = true
                    saved.onSuccess { t ->
                        terminals.value = terminals.value + t
                        // The tick is bumped so the SumUp status is checked for the new terminal,
                        // even when firstOrNull still returns an earlier SumUp terminal.
                        sumupStatusTick.value++
                    }.onFailure { e ->
                        message.value = e.message ?: "No se pudo crear el terminal."
                    }
                    saving.value = false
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
            // Actualizar is disabled while a load or a save is in flight.
            OutlinedButton(
                onClick = { scope.launch { reload() } },
                enabled = !loading.value && !saving.value,
                shape = RoundedCornerShape(10.dp),
            ) { Text("Actualizar") }
        }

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
                                "${t.name} — SumUp / datáfono",
                                color = AppColors.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Status text precedence: unsupported platform, then not logged in,
                            // then reader not paired, then ready.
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
                        // The icon turns green only when both the login and the reader flags are
                        // true.
                        Icon(
                            imageVector = Icons.Filled.Contactless,
                            contentDescription = null,
                            tint = if (sumupLoggedIn.value && sumupReaderConnected.value)
                                Color(0xFF2E7D32) else Color(0xFFB0BEC5),
                            modifier = Modifier.size(20.dp),
                        )
                    }

                    Text(
                        if (sumupLoggedIn.value) "Sesión SumUp iniciada" else "Sesión SumUp no iniciada",
                        color = if (sumupLoggedIn.value) Color(0xFF2E7D32) else Color(0xFF8A8A8A),
                        fontSize = 12.sp,
                    )

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // sumupAction disables Abrir SumUp and Activar while either one runs, so
                        // taps cannot overlap.
                        OutlinedButton(
                            enabled = SumUpPos.isSupported() && !sumupAction.value,
                            onClick = {
                                scope.launch {
                                    sumupAction.value = true
                                    message.value = "Abriendo SumUp…"
                                    val ok = SumUpPos.openActivationScreen()
                                    message.value = if (ok) {
                                        "Se abrió SumUp. Inicia sesión allí o completa el emparejamiento del lector; vuelve y refresca el estado."
                                    } else {
                                        "No se pudo abrir SumUp. Instala la app de SumUp y el plugin SDK."
                                    }
                                    // The status is re-read right after SumUp opens. The user may
                                    // still be in SumUp at that point, so Refrescar exists for a
                                    // later re-check.
                                    sumupStatusTick.value++
                                    sumupAction.value = false
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                        ) { Text("Abrir SumUp") }
                        // Refrescar only bumps the tick. The status effect does the actual check,
                        // and only while a SumUp terminal exists and the platform is supported.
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
                        OutlinedTextField(
                            value = affiliateDraft.value,
                            onValueChange = { affiliateDraft.value = it },
                            label = { Text("Affiliate key de la pasarela (una sola vez)") },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            modifier = Modifier.weight(1f),
                        )
                        // Activar needs a supported platform, a non-blank draft and no other SumUp
                        // action running. A whitespace-only draft keeps it disabled.
                        Button(
                            enabled = SumUpPos.isSupported() &&
                                affiliateDraft.value.isNotBlank() &&
                                !sumupAction.value,
                            onClick = {
                                scope.launch {
                                    sumupAction.value = true
                                    message.value = "Activando SumUp…"
                                    // The affiliate key goes to the SDK first. The terminal config
                                    // is written only if the SDK reports success.
                                    val result = SumUpPos.activatePreparation(affiliateDraft.value)
                                    if (result.success) {
                                        // The update merges into the existing config. Other keys
                                        // are kept, while affiliateKey (trimmed) and
                                        // onboarded=true overwrite any earlier values.
                                        val saved = com.eclyp.flow.core.data.PaymentTerminalsRemoteDataSource(
                                            apiBaseUrl,
                                        ).update(
                                            accessToken = accessToken,
                                            businessId = businessId,
                                            id = t.id,
                                            config = t.config + mapOf(
                                                "affiliateKey" to kotlinx.serialization.json.JsonPrimitive(
                                                    affiliateDraft.value.trim(),
                                                ),
                                                "onboarded" to kotlinx.serialization.json.JsonPrimitive(true),
                                            ),
                                        )
                                        // On success the entry with the same id is replaced in
                                        // place. The list order and the other terminals are
                                        // unchanged.
                                        saved.onSuccess { updated ->
                                            terminals.value = terminals.value.map {
                                                if (it.id == t.id) updated else it
                                            }
                                        }
                                        message.value = "SumUp activado correctamente."
                                        sumupStatusTick.value++
                                    } else {
                                        // The SDK's own error text is preferred. The fixed text is
                                        // used only when the SDK gives none.
                                        message.value = result.errorMessage
                                            ?: "SumUp no pudo activarse. Inicia sesión primero."
                                    }
                                    sumupAction.value = false
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1D2D5A)),
                        ) { Text("Activar", color = Color(0xFFF1F7FE), fontSize = 12.sp) }
                    }
                }
            }
        }

        // The spinner takes precedence. The empty-state card appears only after a load has
        // finished with no terminals, including a failed load.
        if (loading.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Cargando terminales...", color = AppColors.textSecondary, fontSize = 12.sp)
            }
        } else if (terminals.value.isEmpty()) {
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
            // Rows stay in the order the server returned them. A changed fallbackOrder updates the
            // label but does not re-sort the list. The fixed 260dp height bounds the list, and
            // longer lists scroll inside it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().height(260.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by terminal id, so replacing an entry after an update keeps each
                // row's identity.
                itemsIndexed(
                    terminals.value,
                    key = { _, item -> item.id },
                ) { _, t ->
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
                                    Text(t.name, color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        t.provider.uppercase() + " · " + t.id,
                                        color = AppColors.textSecondary,
                                        fontSize = 11.sp,
                                    )
                                }
                                // The 999dp corner radius renders a pill. The background is the
                                // status colour at 16% alpha, behind text in the full colour.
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
                                    // old value until the server returns the updated terminal, and
                                    // stays unchanged on failure. It is disabled while any save is
                                    // in flight.
                                    Switch(
                                        checked = t.activeForRegister,
                                        enabled = !saving.value,
                                        onCheckedChange = { checked ->
                                            scope.launch {
                                                saving.value = true
                                                val r = com.eclyp.flow.core.data.PaymentTerminalsRemoteDataSource(apiBaseUrl)
                                                    .update(
                                                        accessToken = accessToken,
                                                        businessId = businessId,
                                                        id = t.id,
                                                        activeForRegister = checked,
                                                    )
                                                r.onSuccess { updated ->
                                                    terminals.value = terminals.value.map { item ->
                                                        if (item.id == t.id) updated else item
                                                    }
                                                }.onFailure { e ->
                                                    message.value = e.message ?: "No se pudo actualizar terminal."
                                                }
                                                saving.value = false
                                            }
                                        },
                                    )
                                }

                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Sube sends this terminal's fallbackOrder minus one (3
                                    // becomes 2), so a lower number ranks earlier. No lower bound
                                    // is applied here: 0 is sent as -1. Other terminals are not
                                    // shifted, so two terminals can end up with the same value.
                                    OutlinedButton(
                                        onClick = {
                                            scope.launch {
                                                saving.value = true
                                                val r = com.eclyp.flow.core.data.PaymentTerminalsRemoteDataSource(apiBaseUrl)
                                                    .update(
                                                        accessToken = accessToken,
                                                        businessId = businessId,
                                                        id = t.id,
                                                        fallbackOrder = t.fallbackOrder - 1,
                                                    )
                                                r.onSuccess { updated ->
                                                    terminals.value = terminals.value.map { item ->
                                                        if (item.id == t.id) updated else item
                                                    }
                                                }.onFailure { e -> message.value = e.message ?: "No se pudo sobrescribir prioridad." }
                                                saving.value = false
                                            }
                                        },
                                        shape = RoundedCornerShape(8.dp),
                                    ) { Text("Sube", fontSize = 11.sp) }
                                    // Baja sends fallbackOrder plus one (2 becomes 3). As with
                                    // Sube, only this terminal's value changes and no upper bound
                                    // is applied.
                                    OutlinedButton(
                                        onClick = {
                                            scope.launch {
                                                saving.value = true
                                                val r = com.eclyp.flow.core.data.PaymentTerminalsRemoteDataSource(apiBaseUrl)
                                                    .update(
                                                        accessToken = accessToken,
                                                        businessId = businessId,
                                                        id = t.id,
                                                        fallbackOrder = t.fallbackOrder + 1,
                                                    )
                                                r.onSuccess { updated ->
                                                    terminals.value = terminals.value.map { item ->
                                                        if (item.id == t.id) updated else item
                                                    }
                                                }.onFailure { e -> message.value = e.message ?: "No se pudo sobrescribir prioridad." }
                                                saving.value = false
                                            }
                                        },
                                        shape = RoundedCornerShape(8.dp),
                                    ) { Text("Baja", fontSize = 11.sp) }
                                }
                            }

                            Text(
                                "Prioridad fallback: ${t.fallbackOrder}",
                                color = AppColors.textMuted,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }

        message.value?.let { msg ->
            // Messages that mention an error or a failure ("no pud…") are shown in error colours.
            val isError = msg.contains("error", ignoreCase = true) || msg.contains("no pud", ignoreCase = true)
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(if (isError) 0xFFFFEBEE else 0xFFE8F5E9),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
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
