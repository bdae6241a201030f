package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope

/**
 * Tables are updated one at a time in list order; an empty list sends no request.
 */
internal suspend fun CoroutineScope.updateTableStatuses(
    statusTargets: List<String>,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    statusCode: String,
) {
    // Update the backend status for every target table; failures are ignored per table
    statusTargets.forEach { tid ->
        runCatching {
            ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, tid, businessId.orEmpty(), mapOf("status" to statusCode))
        }
    }
}
