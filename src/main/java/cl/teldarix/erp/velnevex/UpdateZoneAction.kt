/*
 * Click handler that launches a coroutine to flip one zone's active flag on the server, setting a
 * saving flag around the call and recording any error.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateZoneAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val zone: KdsZoneConfig,
    private val zones: MutableState<List<KdsZoneConfig>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            saving.value = true
            errorMessage.value = null
            // Toggles the zone's active flag, keeping name and station filter
            runCatching {
                // Values come from the zone captured at construction, so the flag sent is the
                // opposite of that snapshot, not of whatever the list holds now.
                ErpApi.updateKdsZone(apiBaseUrl, accessToken, businessId, zone.id, zone.name, zone.stationFilter, !zone.isActive)
            }
                .onSuccess { zs ->
                    zones.value = zs
                }
                .onFailure { t ->
                    errorMessage.value = t.message ?: "Error al actualizar"
                }
            saving.value = false
        }
    }
}
