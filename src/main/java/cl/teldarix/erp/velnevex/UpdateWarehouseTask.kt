/*
 * Saves edits to an existing warehouse through ErpApi, sending its id with the new name, code and
 * address, while mirroring the call in Compose state: run() raises the saving flag and clears the
 * old error first.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class UpdateWarehouseTask(
    private val saving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val warehouse: ErpWarehouse,
    private val name: String,
    private val code: String,
    private val address: String,
    private val warehouses: MutableState<List<ErpWarehouse>>,
    private val editing: MutableState<ErpWarehouse?>,
) {
    suspend fun run() {
        saving.value = true
        errorMessage.value = null
        runCatching {
            ErpApi.updateWarehouse(
                apiBaseUrl, accessToken, businessId, warehouse.id,
                name, code, address,
            )
        }.onSuccess {
            warehouses.value = it
            // Clearing the editing state ends the edit only on success; on failure it stays set,
            // so the edit remains open.
            editing.value = null
        }.onFailure {
            errorMessage.value = it.message ?: "Error al guardar"
        }
        // This runs after either outcome.
        saving.value = false
    }
}
