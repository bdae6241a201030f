/*
 * Selecting a prepared product stores it in the shared preparedOptionsProduct state, replacing any
 * earlier selection; quantities are left unchanged.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class PreparedProductSelectClick(
    private val p: PreparedProductSummary,
    private val preparedOptionsProduct: MutableState<PreparedProductSummary?>,
) : () -> Unit {
    override fun invoke() {
        preparedOptionsProduct.value = p
    }
}
