/*
 * Creates a warehouse through ErpApi and mirrors the call in Compose state: run() raises the
 * saving flag and clears the old error, then either installs the list the API returns and closes
 * the add dialog, or records the failure message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class CreateWarehouseTask(
    private val saving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val name: String,
    private val code: String,
    private val address: String,
    private val warehouses: MutableState<List<ErpWarehouse>>,
    private val showAddDialog: MutableState<Boolean>,
) {
    suspend fun run() {
        saving.value = true
        errorMessage.value = null
        runCatching {
            ErpApi.createWarehouse(apiBaseUrl, accessToken, businessId, name, code, address)
        }.onSuccess {
            warehouses.value = it
            showAddDialog.value = false
        }.onFailure {
            errorMessage.value = it.message ?: "Error al crear bodega"
        }
        // This runs after either outcome, so the saving flag always drops once the call ends.
        saving.value = false
    }
}
