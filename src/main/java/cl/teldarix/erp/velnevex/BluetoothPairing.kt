package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Vincula [addr] y reporta el resultado: marca [done] si tuvo éxito o deja el
 * mensaje de error en [errorMsg]. En ambos casos apaga [pairing] al terminar.
 */
internal suspend fun pairDeviceAndReport(
    addr: String,
    pairing: MutableState<Boolean>,
    done: MutableState<Boolean>,
    selected: MutableState<BtDevice?>,
    errorMsg: MutableState<String>,
) {
    // pairing is switched off on the success, failure and caught-exception paths alike.
    try {
        val ok = BluetoothPrinterManager.pairDevice(addr)
        pairing.value = false
        if (ok) {
            done.value = true
        } else {
            // Uses the address when nothing is selected or the device has no name.
            val name = selected.value?.name ?: addr
            errorMsg.value = "No se pudo vincular \"$name\". En Linux revisa que el Bluetooth del sistema esté activo y que el dispositivo esté emparejado."
        }
    } catch (e: Exception) {
        pairing.value = false
        errorMsg.value = "Error al vincular: ${e.message}"
    }
}
