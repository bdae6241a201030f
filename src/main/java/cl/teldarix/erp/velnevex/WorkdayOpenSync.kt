/*
 * Opens a workday on the ERP server, then applies the counted inventory adjustments, queuing both
 * locally when the server cannot be reached. run reads the typed opening cash and pending
 * adjustments from shared Compose state, reports an overview through onOverviewReady and signals
 * completion through onSuccess. Non-offline failures only set errorMessage, and both the error and
 * success paths end by clearing loading.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatQty
import androidx.compose.runtime.MutableState

internal class WorkdayOpenSync(
    private val onOverviewReady: (ErpOverviewResponse) -> Unit,
    private val onSuccess: () -> Unit,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val siteId: String,
    private val businessId: String?,
    private val openingCashText: MutableState<String>,
    private val pendingAdjustments: MutableState<List<InventoryCountAdjustment>>,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>
) {
    suspend fun run() {
        // Non-digits are stripped, so "$50.000" is sent as 5_000_000 cents, while a digit run too
        // long for a Long is sent as 0.
        val overview = try {
            ErpApi.openWorkday(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                siteId = siteId,
                openingCashCents = openingCashCents(openingCashText),
                businessId = businessId
            )
        } catch (error: Throwable) {
            // Only failures accepted by isOfflineFailure take the queued path; any other failure
            // leaves the workday unopened and the adjustments unsent.
            if (isOfflineFailure(error)) {
                // Offline: queue the opening and the counted adjustments for later sync
                enqueueWorkdayOpen(
                    businessId = businessId.orEmpty(),
                    linkedSiteId = siteId,
                    openingCashCents = openingCashCents(openingCashText)
                )
                // Each adjustment is queued after the opening, and a blank note becomes a
                // before-and-after stock note, with kg and g quantities formatted as weight.
                pendingAdjustments.value.forEach { adj ->
                    enqueueStockAdjust(
                        businessId = businessId.orEmpty(),
                        itemId = adj.itemId,
                        quantityDelta = adj.delta.toLong(),
                        note = adj.note.ifBlank {
                            "Conteo apertura: ${formatQty(adj.currentStock, adj.unit == "kg" || adj.unit == "g")} → ${formatQty(adj.countedStock, adj.unit == "kg" || adj.unit == "g")}"
                        }
                    )
                }
                // The overview comes from the cached bootstrap; without one, onOverviewReady is
                // skipped, but onSuccess still runs.
                OfflineBootstrapCache.load()?.overview?.let { onOverviewReady(it) }
                onSuccess()
            } else {
                errorMessage.value = error.message ?: "Error al abrir jornada"
            }
            loading.value = false
            // Returning here skips the online adjustment loop below.
            return
        }
        onOverviewReady(overview)
        // The first failing adjustment stops the remaining ones
        runCatching {
            // Adjustments are sent one at a time in list order, and those sent before a failure
            // stay applied.
            pendingAdjustments.value.forEach { adj ->
                ErpApi.adjustInventory(
                    baseUrl = apiBaseUrl,
                    accessToken = bootstrap.login.accessToken,
                    businessId = businessId.orEmpty(),
                    inventoryItemId = adj.itemId,
                    quantityDelta = adj.delta.toLong(),
                    note = adj.note.ifBlank {
                        "Conteo apertura: ${formatQty(adj.currentStock, adj.unit == "kg" || adj.unit == "g")} → ${formatQty(adj.countedStock, adj.unit == "kg" || adj.unit == "g")}"
                    }
                )
            }
        }.onFailure {
            errorMessage.value = it.message ?: "Error al ajustar inventario"
        }
        // onSuccess still runs after an adjustment failure, because the workday is already open,
        // and errorMessage keeps that failure.
        onSuccess()
        loading.value = false
    }
}

/** The opening cash typed in whole pesos, in cents: "50000" gives 5_000_000; anything else counts as 0. */
internal fun openingCashCents(openingCashText: MutableState<String>): Long =
    (openingCashText.value.filter(Char::isDigit).toLongOrNull() ?: 0L) * 100L
