package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 🔔 Alertas de pedidos de apps de delivery (Rappi / Uber Eats / PedidosYa).
 *
 * [onOrdersLoaded] recibe la lista de pedidos. Detecta pedidos marketplace que ANTES no estaban y, por cada uno nuevo:
 * imprime la comanda en la impresora térmica y lo encola para el alerta [activeAlert].
 *
 * Criterios:
 * - "marketplace" = source en {rappi, uber_eats, pedidosya}.
 * - "nuevo" = ID que no se había visto en el scope de alertas actual.
 * - Carga inicial NO alerta: se siembran los pedidos existentes tal cual.
 * - Cambio de scope ([activeBusinessId]): se detiene el chime y se limpian alerta, cola y IDs vistos.
 */
object MarketplaceAlerts {

    private var activeBusinessId: String? = null
    private var initialized = false
    private val seenIds = mutableSetOf<String>()
    private val pendingAlerts = mutableListOf<OrderSummary>()

    /** Imprime la comanda de un pedido marketplace en la impresora térmica. */
    suspend fun reprintComanda(order: OrderSummary): Boolean = PrintJobs.printReport(comandaLines(order))

    /**
     * Shows at most one order at a time; later new orders wait in pendingAlerts in arrival order.
     */
    val activeAlert = mutableStateOf<OrderSummary?>(null)

    /** 🖨️ Último snapshot de la lista de pedidos recibida. */
    val orderSnapshot = mutableStateOf<MarketplaceOrderSnapshot?>(null)

    fun onOrdersLoaded(orders: List<OrderSummary>, businessId: String, alertScope: String = businessId) {
        // Updated on every call, including the first load and scope changes, before any alert
        // filtering.
        orderSnapshot.value = MarketplaceOrderSnapshot(businessId = businessId, orders = orders)
        // Cambio de scope: se descarta el estado de alertas del anterior.
        if (activeBusinessId != alertScope) {
            stopMarketplaceChimeLoop()
            activeAlert.value = null
            pendingAlerts.clear()
            activeBusinessId = alertScope
            seenIds.clear()
            initialized = false
        }

        // Orders from any other source are never alerted or printed.
        val marketplace = orders.filter { isMarketplaceSource(it.source) }
        // Primera carga: snapshot inicial, sin alerta masiva.
        if (!initialized) {
            // Example: a first call with 5 Rappi orders gives no alert; the next call with those 5
            // plus one new gives one alert and one comanda.
            marketplace.forEach { seenIds.add(it.id) }
            initialized = true
            return
        }

        val fresh = marketplace.filter { it.id !in seenIds }
        if (fresh.isEmpty()) return
        fresh.forEach { seenIds.add(it.id) }
        pendingAlerts.addAll(fresh)
        // If an alert is already showing, the chime is already running, so new orders only queue.
        if (activeAlert.value == null) {
            activeAlert.value = pendingAlerts.removeAt(0)
            startMarketplaceChimeLoop() // inicia el loop hasta que la cajera lo acuse
        }
        // Printing runs off the caller's thread; a failed print is only logged, and the order
        // stays seen, so it is not retried.
        CoroutineScope(Dispatchers.IO).launch {
            fresh.forEach { order ->
                val printed = PrintJobs.printReport(comandaLines(order))
                if (!printed) {
                    println("[MarketplaceAlerts] No se pudo imprimir la comanda del pedido ${order.id}")
                }
            }
        }
    }

    /** ✅ Acuse: pasa el siguiente de la cola al alerta (o lo oculta y detiene el chime si no hay más). */
    fun acknowledgeActiveAlert() {
        // The chime keeps running while queued orders remain.
        activeAlert.value = pendingAlerts.removeFirstOrNull()
        if (activeAlert.value == null) stopMarketplaceChimeLoop()
    }

    /** Sesión cerrada: limpia todo el estado de alertas y detiene el chime. */
    fun reset() {
        activeBusinessId = null
        initialized = false
        seenIds.clear()
        pendingAlerts.clear()
        activeAlert.value = null
        // Unlike a scope change, reset also clears the order snapshot.
        orderSnapshot.value = null
        stopMarketplaceChimeLoop()
    }

    // region Comanda térmica

    /** Líneas de texto de la comanda de un pedido marketplace para la impresora térmica. */
    fun comandaLines(order: OrderSummary): List<String> {
        val brand = when (order.source.lowercase()) {
            "rappi" -> "RAPPI"
            "uber_eats" -> "UBER EATS"
            "pedidosya" -> "PEDIDOSYA"
            else -> order.source.uppercase()
        }
        val lines = mutableListOf(
            "======== $brand ========",
            "COMANDA - PEDIDO NUEVO",
            "Pedido: ${order.orderNumber.ifBlank { order.id.takeLast(8).uppercase() }}",
            "Cliente: ${order.customerName.ifBlank { "Cliente" }}",
        )
        if (order.shippingAddress.isNotBlank()) {
            lines.add("Dir: ${order.shippingAddress}")
        }
        lines.add("------------------------")
        order.items.forEach { item ->
            lines.add("x${item.quantity} ${item.productName}")
            if (item.optionSummary.isNotBlank()) {
                lines.add("   ${item.optionSummary}")
            }
        }
        lines.add("------------------------")
        lines.add("TOTAL ${formatCurrency(order.displayTotalCents)}")
        if (order.notes.isNotBlank()) {
            lines.add("NOTAS: ${order.notes}")
        }
        lines.add("Impreso por Teldarix")
        return lines
    }

    // endregion
}

/** Rappi, Uber Eats and PedidosYa orders, whatever the case of their source. */
fun isMarketplaceSource(source: String): Boolean = source.lowercase() in setOf("rappi", "uber_eats", "pedidosya")
