/*
 * Click handler that launches a coroutine in the given scope to delete one zone by id, reporting
 * progress through a saving flag and an error message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteZoneAction(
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
            runCatching {
                // On success the server's returned list replaces the local one; on failure the
                // list is left as it was and the message, or a fallback, is shown.
                ErpApi.deleteKdsZone(apiBaseUrl, accessToken, businessId, zone.id)
            }
                .onSuccess { zs ->
                    zones.value = zs
                }
                .onFailure { t ->
                    errorMessage.value = t.message ?: "Error al eliminar"
                }
            saving.value = false
        }
    }
}
