/*
 * Sends a new order built from cart lines to the ERP. On success it shows a toast, closes the
 * create dialog and refreshes the list. Any exception only sets an error toast and leaves the
 * dialog open.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun createOrderAndRefresh(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    customerName: String,
    phone: String,
    address: String,
    notes: String,
    paymentMethod: String,
    lines: List<CartLine>,
    onRefresh: () -> Unit,
    toast: MutableState<String?>,
    showCreateDialog: MutableState<Boolean>,
) {
    try {
        val token = bootstrap.login.accessToken
        ErpApi.createOrder(
            apiBaseUrl, token, businessId ?: "",
            customerName, phone, address, notes, paymentMethod,
            lines.map {
                // Each cart line becomes one request item, and the prices are copied as they are
                // rather than recomputed.
                OrderItemRequest(
                    productName = it.name,
                    quantity = it.quantity,
                    unitPriceCents = it.unitPriceCents,
                    totalPriceCents = it.totalPriceCents,
                    source = it.source,
                    refId = it.refId
                )
            }
        )
        toast.value = "Pedido creado"
        // The dialog closes only after createOrder has returned without throwing.
        showCreateDialog.value = false
        onRefresh()
    } catch (e: Exception) { toast.value = "Error: ${e.message}" }
}
