package cl.teldarix.erp.velnevex

suspend fun cancelKdsOrder(
  apiBaseUrl: String,
  bootstrap: ErpBootstrap,
  existingOrder: TableOrder,
) {
  // Failures are swallowed; the result is not used.
  runCatching {
    // A null kdsOrderId throws inside runCatching, so no request is sent.
    ErpApi.updateOrderStatus(
      apiBaseUrl,
      bootstrap.login.accessToken,
      existingOrder.kdsOrderId!!,
      "CANCELLED",
    )
  }
}
