/*
 * Applies a table model preset by sending its shape, width, height, capacity and per-side chairs
 * to ErpApi.updateTable in one call.
 */
package cl.teldarix.erp.velnevex

suspend fun updateTableFromPreset(
  apiBaseUrl: String,
  bootstrap: ErpBootstrap,
  targetId: String,
  businessId: String?,
  preset: TableModelPreset,
) {
  // Failures are swallowed; the result is not used.
  runCatching {
    // A null businessId is sent as an empty string, and the shape's name is lowercased, so SQUARE
    // goes out as square.
    ErpApi.updateTable(
      apiBaseUrl,
      bootstrap.login.accessToken,
      targetId,
      businessId.orEmpty(),
      mapOf(
        "shape" to preset.shape.name.lowercase(),
        "width" to preset.width,
        "height" to preset.height,
        "capacity" to preset.capacity,
        "chairs" to mapOf(
          "top" to preset.chairs.top,
          "bottom" to preset.chairs.bottom,
          "left" to preset.chairs.left,
          "right" to preset.chairs.right,
        ),
      ),
    )
  }
}
