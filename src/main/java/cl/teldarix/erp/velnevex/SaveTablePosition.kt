/*
 * Saves a table's floor-map position to the backend, rounding float coordinates to whole numbers
 * and printing any failure instead of throwing it.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

internal suspend fun CoroutineScope.saveTablePosition(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    id: String,
    nx: Float,
    ny: Float,
) {
    runCatching {
        // Example: nx 12.6 is sent as 13, and a null businessId is sent as an empty string.
        ErpApi.updateTable(
            apiBaseUrl, bootstrap.login.accessToken, id, businessId.orEmpty(),
            mapOf("floorX" to nx.roundToInt(), "floorY" to ny.roundToInt()),
        )
    }.onFailure { e -> println("[TableMap] ERROR saving position for $id: ${e.message}") }
}
