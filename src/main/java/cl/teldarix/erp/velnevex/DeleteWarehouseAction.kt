/*
 * Deletes one warehouse when invoked as a no-argument callback: it launches a coroutine in the
 * given scope, so invoke() returns at once, and that coroutine toggles the saving flag, clears the
 * old error and calls ErpApi with the warehouse id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteWarehouseAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val warehouse: ErpWarehouse,
    private val warehouses: MutableState<List<ErpWarehouse>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            saving.value = true
            errorMessage.value = null
            runCatching {
                ErpApi.deleteWarehouse(apiBaseUrl, accessToken, businessId, warehouse.id)
            }.onSuccess {
                // The list the API returns replaces the whole local list.
                warehouses.value = it
            }.onFailure {
                // On failure the list stays unchanged, and the exception message or a fixed
                // fallback is shown.
                errorMessage.value = it.message ?: "Error al eliminar"
            }
            saving.value = false
        }
    }
}
