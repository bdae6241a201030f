/*
 * Reprints a comanda for a given order in a coroutine. It turns the boolean result of
 * MarketplaceAlerts.reprintComanda into a success toast or a printer-check toast.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintComandaAction(
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
) : (OrderSummary) -> Unit {
    override fun invoke(orderToPrint: OrderSummary) {
        scope.launch {
            val ok = MarketplaceAlerts.reprintComanda(orderToPrint)
            toast.value = if (ok) {
                "Comanda enviada a la impresora."
            } else {
                "No se pudo imprimir la comanda. Revisa la impresora configurada."
            }
        }
    }
}
