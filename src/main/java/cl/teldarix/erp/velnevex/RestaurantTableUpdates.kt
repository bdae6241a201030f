package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun updateRestaurantTables(
  localTables: MutableState<List<CanvasTable>>,
  apiBaseUrl: String,
  bootstrap: ErpBootstrap,
  businessId: String?,
) {
  localTables.value.forEach { table ->
    runCatching {
      ErpApi.updateTable(
        base = apiBaseUrl,
        accessToken = bootstrap.login.accessToken,
        tableId = table.id,
        businessId = businessId.orEmpty(),
        updates = table.toSummaryUpdates(),
      )
    }
  }
}
