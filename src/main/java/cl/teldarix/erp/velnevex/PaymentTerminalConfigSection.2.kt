package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun PaymentTerminalConfigSection(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String
) {
    val context = LocalContext.current
    val terminals = remember { mutableStateOf<List<ErpPaymentTerminal>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val showTransbankDialog = remember { mutableStateOf(false) }
    val showMercadoPagoDialog = remember { mutableStateOf(false) }
    val showSumUpDialog = remember { mutableStateOf(false) }
    val sumupStatusTick = remember { mutableStateOf(0) }
    val sumupLoggedIn = remember { mutableStateOf(false) }
    val sumupReaderConnected = remember { mutableStateOf(false) }
    val sumupAction = remember { mutableStateOf(false) }
    val affiliateDraft = remember { mutableStateOf("") }

    // Bumping the tick after the first composition restarts the SumUp effect below, so init and
    // the status read run a second time.
    LaunchedEffect(Unit) {
        sumupStatusTick.value = sumupStatusTick.value + 1
    }

    // Copies the current SumUp login and reader state into the UI state.
    fun refreshSumUpStatus() {
        sumupLoggedIn.value = SumUpPos.isLoggedIn()
        sumupReaderConnected.value = SumUpPos.isReaderConnected()
    }

    // Keyed on the tick, so any increment re-runs init and re-reads login and reader state.
    DisposableEffect(context, sumupStatusTick.value) {
        SumUpPos.init(context)
        refreshSumUpStatus()
        onDispose { }
    }

    suspend fun reload() {
        loading.value = true
        message.value = null
        try {
            // Sorted ascending, so the lowest priority value comes first. On failure the previous
            // list stays.
            terminals.value = ErpApi.getPaymentTerminals(apiBaseUrl, accessToken, businessId).sortedBy { it.priority }
        } catch (error: Exception) {
            message.value = error.message ?: "No pudimos cargar terminales."
        } finally {
            // Cleared on success and failure alike, so the loading state never sticks.
            loading.value = false
        }
    }

    // Keyed on Unit, so unlike the MercadoPago effect a new context does not re-run this init.
    DisposableEffect(Unit) {
        cl.teldarix.erp.velnevex.TransbankPos.init(context)
        onDispose { }
    }

    DisposableEffect(context) {
        cl.teldarix.erp.velnevex.MercadoPagoPos.init(context)
        onDispose { }
    }

}
