/*
 * Sends a table drawn locally on the canvas to the ERP API and reconciles the shared Compose state
 * with the result. On success, the local entry keyed by its temporary id is swapped for the
 * server's table, marked available. Orders cached under either id are dropped, editing moves to
 * the server id, and the table counter advances before onRefresh runs. On failure, the local entry
 * is removed and an error message is stored. savingTable is reset after either outcome.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun createCanvasTable(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    newTable: CanvasTable,
    onRefresh: () -> Unit,
    localTables: MutableState<List<CanvasTable>>,
    tableOrders: MutableState<Map<String, TableOrder>>,
    editingId: MutableState<String?>,
    nextTableNum: MutableState<Int>,
    tableError: MutableState<String>,
    savingTable: MutableState<Boolean>
) {
    runCatching {
        ErpApi.createTable(
            baseUrl = apiBaseUrl,
            token = bootstrap.login.accessToken,
            businessId = businessId.orEmpty(),
            null,
            name = newTable.name,
            capacity = newTable.capacity,
            shape = newTable.shape.name.lowercase(),
            positionX = newTable.x,
            positionY = newTable.y,
            width = newTable.width,
            height = newTable.height,
            seats = newTable.chairs,
            zone = newTable.zone
        )
    }.onSuccess { created ->
        val serverTable = created.toCanvas().copy(status = TableStatus.AVAILABLE)
        localTables.value = localTables.value.map { if (it.id == newTable.id) serverTable else it }
        tableOrders.value = tableOrders.value - newTable.id
        tableOrders.value = tableOrders.value - created.id
        editingId.value = created.id
        // Digits are pulled from the server name: "Mesa 12" gives 13, which is kept only if it
        // exceeds the current counter, and a name with no digits gives the counter plus one.
        nextTableNum.value = maxOf(
            nextTableNum.value,
            (created.name.filter(Char::isDigit).toIntOrNull() ?: nextTableNum.value) + 1
        )
        onRefresh()
    }.onFailure { error ->
        tableError.value = error.message ?: "No se pudo crear la mesa."
        // The table added locally before the call is discarded, so a failed create leaves no trace
        // on the canvas.
        localTables.value = localTables.value.filterNot { it.id == newTable.id }
        editingId.value = null
    }
    savingTable.value = false
}
