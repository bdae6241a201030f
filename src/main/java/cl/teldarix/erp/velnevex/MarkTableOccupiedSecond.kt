package cl.teldarix.erp.velnevex

/**
 * Best effort: any failed update is silently dropped, status unchanged.
 */
private suspend fun markTableOccupied(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    tid: String,
    businessId: String?
) {
    runCatching { ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, tid, businessId ?: "", mapOf("status" to "OCCUPIED")) }
}
