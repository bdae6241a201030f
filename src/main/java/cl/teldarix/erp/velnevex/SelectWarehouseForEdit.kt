/*
 * When invoked, marks one warehouse as being edited by storing it in the shared editing state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class SelectWarehouseForEdit(
    private val warehouse: ErpWarehouse,
    private val editing: MutableState<ErpWarehouse?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = warehouse
    }
}
