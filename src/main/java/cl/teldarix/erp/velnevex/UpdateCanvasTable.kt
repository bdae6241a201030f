/*
 * Saves an edited table through the ERP API. On success, the local entry with the matching id is
 * replaced by the server's version and onRefresh is called. A failure only records an error
 * message and leaves localTables as it was.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateCanvasTable(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    table: CanvasTable,
    businessId: String?,
    onRefresh: () -> Unit,
    localTables: MutableState<List<CanvasTable>>,
    tableError: MutableState<String>,
    savingTable: MutableState<Boolean>
) {
    runCatching {
        ErpApi.updateTable(
            baseUrl = apiBaseUrl,
            token = bootstrap.login.accessToken,
            tableId = table.id,
            businessId = businessId.orEmpty(),
            updates = table.toSummaryUpdates()
        )
    }.onSuccess { updated ->
        localTables.value = localTables.value.map { if (it.id == updated.id) updated.toCanvas() else it }
        onRefresh()
    }.onFailure { error ->
        tableError.value = error.message ?: "No se pudo guardar la mesa."
    }
    // Runs after both success and failure, so the saving flag never stays set.
    savingTable.value = false
}
