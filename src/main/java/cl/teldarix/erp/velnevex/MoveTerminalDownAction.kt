/*
 * No-argument callback that checks the bound, then launches moveTerminalDown in the given scope.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MoveTerminalDownAction(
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
        // Index is fixed at construction but the list is read now; the last row and an empty list
        // (lastIndex -1) both return.
        if (index >= terminals.value.lastIndex) return
        scope.launch { moveTerminalDown(index, terminals, apiBaseUrl, accessToken, businessId, saving, message) }
    }
}
