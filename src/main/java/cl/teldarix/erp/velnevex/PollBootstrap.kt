/*
 * Polls for a fresh bootstrap, stores it, marks connectivity online, flushes the outbox and
 * refreshes the category, promotion and combo stores. Auth failures trigger a token refresh and
 * offline failures mark connectivity offline; other errors are ignored and polling continues.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Reloads the bootstrap every 45 seconds while a session exists.
internal suspend fun pollBootstrap(
    bootstrap: MutableState<ErpBootstrap?>,
    selectedBusinessId: MutableState<String?>,
    apiBaseUrl: MutableState<String>,
) {
    if (bootstrap.value?.login?.accessToken == null) return
    // Captured once, so later business changes are not seen by this loop.
    val businessId = selectedBusinessId.value
    while (true) {
        delay(45_000L)
        // The loop stops once the bootstrap has been cleared.
        val session = bootstrap.value ?: return
        // Read each round, so a refreshed token is used on the next request.
        val token = session.login.accessToken
        val result = runCatching {
            ErpApi.loadBootstrap(apiBaseUrl.value, token, session.login, businessId)
        }

        result.onSuccess { fresh ->
            bootstrap.value = fresh
            OfflineBootstrapCache.save(fresh)
            ConnectivityMonitor.markOnline()
            OutboxWorker.flush(apiBaseUrl.value, token)
            fresh.overview.categoryConfig?.let { config ->
                CategoryStore.updateConfig(config)
            }
            PromotionStore.syncFromApi(fresh.promotions)
            ComboStore.syncFromApi(fresh.combos)
        }
        result.onFailure { error ->
            when {
                isAuthError(error) -> refreshSessionToken(apiBaseUrl, bootstrap, token)
                isOfflineFailure(error) -> ConnectivityMonitor.markOffline()
            }
        }
    }
}
