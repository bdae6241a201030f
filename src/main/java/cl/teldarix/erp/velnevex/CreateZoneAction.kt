/*
 * Suspending action that creates a zone through ErpApi and mirrors the outcome into shared Compose
 * state, so a caller must run it from a coroutine.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreateZoneAction(
    private val saving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val name: String,
    private val station: String,
    private val zones: MutableState<List<KdsZoneConfig>>,
    private val showAddDialog: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        saving.value = true
        errorMessage.value = null
        // On success the server's returned list replaces the local list wholesale and the dialog
        // closes; on failure the dialog stays open and shows the exception message or a fallback.
        runCatching {
            ErpApi.createKdsZone(apiBaseUrl, accessToken, businessId, name, station)
        }
            .onSuccess { zs ->
                zones.value = zs
                showAddDialog.value = false
            }
            .onFailure { t ->
                errorMessage.value = t.message ?: "Error al crear zona"
            }
        saving.value = false
    }
}
