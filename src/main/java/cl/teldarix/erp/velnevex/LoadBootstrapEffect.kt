/*
 * Reloads the bootstrap for the selected business when management mode, the business or the access
 * token changes, caching each result offline. The loading flag is cleared even when the fetch
 * throws; then background sync and device-session watching start.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LoadBootstrapEffect(
    gerenciaMode: MutableState<Boolean>,
    selectedBusinessId: MutableState<String?>,
    bootstrap: MutableState<ErpBootstrap?>,
    setLoading: (Boolean) -> Unit,
    apiBaseUrl: MutableState<String>,
    deviceSessionId: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(gerenciaMode.value, selectedBusinessId.value, bootstrap.value?.login?.accessToken) {
        // Reloading needs management mode, a chosen business and a current login to reuse.
        if (!gerenciaMode.value || selectedBusinessId.value == null || bootstrap.value == null) return@LaunchedEffect
        setLoading(true)
        // A failed reload keeps the current bootstrap.
        runCatching {
            val currentBootstrap = bootstrap.value
            if (currentBootstrap != null) {
                val loaded = ErpApi.loadBootstrap(apiBaseUrl.value, currentBootstrap.login.accessToken, currentBootstrap.login, selectedBusinessId.value)
                bootstrap.value = loaded
                // Saved only after a successful load, so a failure leaves the cache unchanged.
                OfflineBootstrapCache.save(loaded)
            }
        }
        setLoading(false)
        bootstrap.value?.let { activeBootstrap ->
            selectedBusinessId.value?.let {
                // These run in the composition scope, not the effect's, so a key change does not
                // cancel them.
                scope.launch { syncBootstrapInBackground(activeBootstrap, apiBaseUrl, selectedBusinessId, deviceSessionId) }
                scope.launch { watchDeviceSession(deviceSessionId, selectedBusinessId, bootstrap, apiBaseUrl) }
            }
        }
    }
}
