/*
 * No-argument callback that skips the first row, then launches moveTerminalUp in the given scope,
 * so invoke returns before the save finishes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveTerminalUpAction(
    private val index: Int,
    private val scope: CoroutineScope,
    private val terminals: MutableState<List<ErpPaymentTerminal>>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The first row has no earlier slot, so index-1 would be -1.
        if (index == 0) return
        scope.launch { moveTerminalUp(index, terminals, apiBaseUrl, accessToken, businessId, saving, message) }
    }
}
