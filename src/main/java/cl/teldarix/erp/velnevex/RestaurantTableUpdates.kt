/*
 * Sends each local table's summary updates to the ERP API one at a time; runCatching discards each
 * call's failure, so one failed table does not stop the rest.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun updateRestaurantTables(
  localTables: MutableState<List<CanvasTable>>,
  apiBaseUrl: String,
  bootstrap: ErpBootstrap,
  businessId: String?,
) {
  localTables.value.forEach { table ->
    runCatching {
      ErpApi.updateTable(
        baseUrl = apiBaseUrl,
        token = bootstrap.login.accessToken,
        tableId = table.id,
        businessId = businessId.orEmpty(),
        updates = table.toSummaryUpdates(),
      )
    }
  }
}
