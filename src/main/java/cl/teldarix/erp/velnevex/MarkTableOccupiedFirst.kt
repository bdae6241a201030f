/*
 * Asks the server to set table tid to OCCUPIED, and any error is discarded.
 */
package cl.teldarix.erp.velnevex

internal suspend fun markTableOccupied(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    tid: String,
    businessId: String?
) {
    runCatching { ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, tid, businessId ?: "", mapOf("status" to "OCCUPIED")) }
}
