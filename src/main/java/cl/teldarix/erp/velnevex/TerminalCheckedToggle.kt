/*
 * Wraps a terminal's enable switch as a (Boolean) -> Unit callback. The callback launches
 * updateTerminalStatus in the given scope, using the captured terminal list, credentials and state
 * holders.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TerminalCheckedToggle(
    private val scope: CoroutineScope,
    private val terminals: MutableState<List<ErpPaymentTerminal>>,
    private val terminal: ErpPaymentTerminal,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Launching keeps invoke from blocking its caller. Each toggle starts a separate
        // coroutine, and nothing here orders them.
        scope.launch {
            updateTerminalStatus(
                terminals = terminals,
                terminal = terminal,
                checked = checked,
                apiBaseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                saving = saving,
                message = message,
            )
        }
    }
}
