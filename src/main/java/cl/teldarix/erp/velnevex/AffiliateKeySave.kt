/*
 * Stores the trimmed affiliate key draft in the config of the matching terminal and persists the
 * whole terminal list. It then bumps a tick counter so status readers refresh.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun saveAffiliateKey(
    affiliateDraft: MutableState<String>,
    terminals: MutableState<List<ErpPaymentTerminal>>,
    sumupTerminal: ErpPaymentTerminal,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    sumupStatusTick: MutableState<Int>,
) {
    val key = affiliateDraft.value.trim()
    // Only the entry whose id equals sumupTerminal.id is rebuilt, and any existing affiliateKey
    // value is overwritten. Every other entry passes through unchanged.
    val updated = terminals.value.map { item ->
        if (item.id == sumupTerminal.id) {
            item.copy(
                config = JsonObject(
                    item.config.toMutableMap().apply { put("affiliateKey", JsonPrimitive(key)) },
                ),
            )
        } else item
    }
    persistPaymentTerminals(
        apiBaseUrl,
        accessToken,
        businessId,
        saving,
        message,
        terminals,
        updated,
        "Affiliate Key guardada.",
    )
    // This runs only after persistPaymentTerminals returns.
    sumupStatusTick.value = sumupStatusTick.value + 1
}
