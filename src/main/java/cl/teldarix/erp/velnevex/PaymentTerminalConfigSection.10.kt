package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.random.Random
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Builds a new SumUp terminal from the dialog's label and affiliate key and passes it to onSave.
private fun onSumUpTerminalSave(
    label: MutableState<String>,
    affiliateKey: MutableState<String>,
    onSave: (ErpPaymentTerminal) -> Unit,
) {
    // Id suffix is always six digits, from 100000 to 999998, because nextInt excludes its upper
    // bound.
    val newTerminal = ErpPaymentTerminal(
        id = "pt-${Random.nextInt(100_000, 999_999)}",
        type = "sumup",
        name = label.value.trim().ifBlank { "SumUp Reader" },
        enabled = true,
        0,
        "PENDING",
        config = buildJsonObject {
            put("connectionMode", JsonPrimitive("android_ble_sdk"))
            // A blank key leaves affiliateKey out of config instead of storing an empty string.
            if (affiliateKey.value.isNotBlank()) {
                put("affiliateKey", JsonPrimitive(affiliateKey.value.trim()))
            }
        },
    )
    onSave(newTerminal)
}
