/*
 * Sends a table's per-side chair counts to the ERP backend via ErpApi.updateTable, using the
 * bootstrap's access token.
 */
package cl.teldarix.erp.velnevex

suspend fun updateTableChairs(
  apiBaseUrl: String,
  bootstrap: ErpBootstrap,
  targetId: String,
  businessId: String?,
  chairs: TableChairLayout,
) {
  // Failures are swallowed; the result is not used.
  runCatching {
    // Only the chairs field is sent in the update, and a null businessId is sent as an empty
    // string.
    ErpApi.updateTable(
      apiBaseUrl,
      bootstrap.login.accessToken,
      targetId,
      businessId.orEmpty(),
      mapOf(
        "chairs" to mapOf(
          "top" to chairs.top,
          "bottom" to chairs.bottom,
          "left" to chairs.left,
          "right" to chairs.right,
        ),
      ),
    )
  }
}
