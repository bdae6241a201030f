package cl.teldarix.erp.velnevex

private suspend fun markTableOccupied(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    tid: String,
    businessId: String?
) {
    // Errors are swallowed, and a null businessId is sent as empty.
    runCatching { ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, tid, businessId ?: "", mapOf("status" to "OCCUPIED")) }
}
