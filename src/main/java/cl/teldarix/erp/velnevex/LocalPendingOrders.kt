/*
 * Keeps an observable in-memory list of order summaries, loaded once from SessionManager under a
 * fixed key and written back as JSON by every call that can change it.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateListOf
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object LocalPendingOrders {
    private const val KV_KEY = "local_pending_orders_v1"
    private val orders = mutableStateListOf<OrderSummary>()

    init {
        // A blank stored value skips loading, and any read or decode failure is swallowed, so the
        // list starts empty.
        runCatching {
            SessionManager.getMapViewState(KV_KEY)
                .takeIf { it.isNotBlank() }
                ?.let { json ->
                    orders.clear()
                    orders.addAll(offlineJson.decodeFromString<LocalOrderList>(json).orders)
                }
        }
    }

    /**
     * Returns a snapshot copy, so callers cannot change the state list.
     */
    fun all(): List<OrderSummary> = orders.toList()

    private fun persist() {
        runCatching {
            SessionManager.saveMapViewState(
                KV_KEY,
                offlineJson.encodeToString(LocalOrderList(orders.toList())),
            )
        }
    }

    fun add(order: OrderSummary) {
        // Duplicate ids are ignored: adding the same order twice neither changes the list nor
        // writes storage.
        if (orders.none { it.id == order.id }) {
            orders.add(order)
            persist()
        }
    }

    fun remove(id: String) {
        val idx = orders.indexOfFirst { it.id == id }
        if (idx >= 0) {
            orders.removeAt(idx)
            persist()
        }
    }

    fun updateStatus(orderId: String, status: String): Boolean {
        val idx = orders.indexOfFirst { it.id == orderId }
        if (idx >= 0) {
            orders[idx] = orders[idx].copy(status = status)
            persist()
            return true
        }
        // An id that is not stored still counts as handled when it starts with "local-"; any other
        // missing id returns false.
        return orderId.startsWith("local-")
    }

    fun clear() {
        orders.clear()
        persist()
    }

    fun clearSynced(serverIds: Set<String>) {
        orders.removeAll { it.id in serverIds }
        persist()
    }
}
