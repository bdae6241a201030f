package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

/**
 * Reading a MutableState's value during composition makes that composable recompose when the value
 * is written; writes through these setters trigger that recomposition.
 */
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
    businessId: String?,
    onSave: (Map<String, String>) -> Unit,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    pdvMode: MutableState<Boolean>,
    mpAccessToken: MutableState<String>,
    label: MutableState<String>,
) {
    // The terminal is resolved before launching, so the save uses the terminal selected at the
    // time of the call, even if the selection or the list changes while the coroutine runs.
    val terminal = terminalsValue(terminals).firstOrNull {
        it.id == selectedTerminalIdValue(selectedTerminalId)
    } ?: return
    // This function returns before the save finishes. The save runs in the caller's scope, so
    // cancelling that scope also cancels an unfinished save.
    scope.launch {
        saveMercadoPagoTerminal(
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
