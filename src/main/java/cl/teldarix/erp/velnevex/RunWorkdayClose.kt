/*
 * Closes the active workday and then applies each pending inventory count adjustment in turn. The
 * close note comes from cuadreDetailNote, built from counted cash, expected cash and the card
 * expected and settled cents. A counter records how far the server got. On an offline failure,
 * that counter decides what is queued for later sync, and the close is marked done anyway. Other
 * failures only set an error message.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatQty
import androidx.compose.runtime.MutableState

internal suspend fun runWorkdayClose(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    activeWorkday: WorkdaySummary,
    counted: Long,
    effectiveCashSummary: ShiftCashSummary,
    cardExpectedCents: Long,
    cardSettledCents: Long,
    businessId: String?,
    closingNote: MutableState<String>,
    pendingInventoryAdjustments: MutableState<List<InventoryCountAdjustment>>,
    closingDone: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Counts the close and then each adjustment as the server takes them, so an offline failure
    // queues only what was not applied.
    var applied = 0
    runCatching {
        // When the closing note is blank, "Cierre de jornada" is the text passed to
        // cuadreDetailNote.
        ErpApi.closeWorkday(
            apiBaseUrl,
            bootstrap.login.accessToken,
            activeWorkday.id,
            counted,
            cuadreDetailNote(
                counted,
                effectiveCashSummary.expectedCashCents,
                cardExpectedCents,
                cardSettledCents,
                closingNote.value.ifBlank { "Cierre de jornada" },
            ),
            businessId,
        )
        // Once the close returns, applied is 1. The offline path then skips queuing the close, and
        // drop(applied - 1) starts at the first adjustment.
        applied++
        pendingInventoryAdjustments.value.forEach { adj ->
            ErpApi.adjustInventory(
                apiBaseUrl,
                bootstrap.login.accessToken,
                businessId.orEmpty(),
                adj.itemId,
                adj.delta.toLong(),
                adj.note.ifBlank {
                    "Conteo cierre: ${formatQty(adj.currentStock, adj.unit == "kg" || adj.unit == "g")} → ${formatQty(adj.countedStock, adj.unit == "kg" || adj.unit == "g")}"
                },
            )
            // Each adjustment that returns adds one. Example: with five adjustments and a failure
            // on the third, applied is 3, so two are dropped and the last three are queued.
            applied++
        }
    }.onSuccess {
        // This is reached only after the close and every adjustment have returned without
        // throwing.
        closingDone.value = true
    }.onFailure { error ->
        if (isOfflineFailure(error)) {
            // Queue the close and the stock adjustments that were not applied for later sync
            if (applied == 0) enqueueWorkdayClose(
                businessId.orEmpty(),
                activeWorkday.id,
                counted,
                cuadreDetailNote(
                    counted,
                    effectiveCashSummary.expectedCashCents,
                    cardExpectedCents,
                    cardSettledCents,
                    closingNote.value.ifBlank { "Cierre de jornada" },
                ),
            )
            // Offline, every adjustment not yet applied is queued after the close, with the same
            // fallback note built from current and counted stock.
            pendingInventoryAdjustments.value.drop((applied - 1).coerceAtLeast(0)).forEach { adj ->
                enqueueStockAdjust(
                    businessId.orEmpty(),
                    adj.itemId,
                    adj.delta.toLong(),
                    adj.note.ifBlank {
                        "Conteo cierre: ${formatQty(adj.currentStock, adj.unit == "kg" || adj.unit == "g")} → ${formatQty(adj.countedStock, adj.unit == "kg" || adj.unit == "g")}"
                    },
                )
            }
            // Offline, the close is shown as done even though some work is only queued.
            closingDone.value = true
        } else {
            // Any other error leaves closingDone false and queues nothing.
            errorMessage.value = error.message ?: "Error al cerrar jornada"
        }
    }
    // The loading flag is cleared whatever the outcome.
    loading.value = false
}
