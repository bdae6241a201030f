/*
 * Restores a stored login session at startup and writes the outcome into MutableState holders
 * shared with the caller. load refreshes the token and requests the bootstrap through
 * restoreBootstrap. After an auth failure it refreshes once more and retries. On success it caches
 * the bootstrap, marks the app online, flushes the outbox and syncs the stores. On any other
 * failure it falls back to the offline cache or to a minimal bootstrap built from the stored
 * session data.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

internal class SessionBootstrapLoader(
    private val loadingDelegate: MutableState<Boolean>,
    private val errorMessageDelegate: MutableState<String?>,
    private val apiBaseUrlDelegate: MutableState<String>,
    private val bootstrapDelegate: MutableState<ErpBootstrap?>,
    private val selectedBusinessIdDelegate: MutableState<String?>,
    private val selectedSalespersonIdDelegate: MutableState<String?>,
    private val gerenciaStepDelegate: MutableState<Int>,
    private val gerenciaModeDelegate: MutableState<Boolean>,
    private val initialLoadingDelegate: MutableState<Boolean>,
) {
    private var loading by loadingDelegate
    private var errorMessage by errorMessageDelegate
    private val apiBaseUrl by apiBaseUrlDelegate
    private var bootstrap by bootstrapDelegate
    private var selectedBusinessId by selectedBusinessIdDelegate
    private var selectedSalespersonId by selectedSalespersonIdDelegate
    private var gerenciaStep by gerenciaStepDelegate
    private var gerenciaMode by gerenciaModeDelegate
    private var initialLoading by initialLoadingDelegate

    suspend fun load(scope: CoroutineScope) {
        val sessionData = SessionManager.getLoginData()
        if (sessionData == null) {
            // Without stored login data there is nothing to restore, so only initialLoading is
            // cleared and loading is never set.
            initialLoading = false
            return
        }

        loading = true
        errorMessage = null

        val currentToken = refreshSessionToken(apiBaseUrlDelegate, bootstrapDelegate, sessionData.accessToken)

        // attemptToken ends up as the token of the last request made, and it is reused below for
        // the outbox flush and the fallback bootstrap.
        var attemptToken = currentToken
        var result = restoreBootstrap(scope, attemptToken, sessionData, apiBaseUrl, selectedBusinessId)

        // Retry once with a rotated token when the session was rejected
        if (result.isFailure && isAuthError(result.exceptionOrNull())) {
            val rotatedToken = refreshSessionToken(apiBaseUrlDelegate, bootstrapDelegate, attemptToken)
            // Retrying with an unchanged token would repeat the rejected request, so the second
            // attempt runs only when the refresh returned a different token.
            if (rotatedToken != attemptToken) {
                attemptToken = rotatedToken
                result = restoreBootstrap(scope, attemptToken, sessionData, apiBaseUrl, selectedBusinessId)
            }
        }

        if (result.isSuccess) {
            val restored = result.getOrThrow()
            bootstrap = restored
            // The offline copy is saved before the try block, so a failure while syncing the
            // stores does not prevent it.
            OfflineBootstrapCache.save(restored)
            ConnectivityMonitor.markOnline()
            OutboxWorker.flush(apiBaseUrl, attemptToken)
            // Failures in the category, promotion, combo and widget updates are swallowed, and the
            // restored bootstrap stays in place.
            try {
                restored.overview.categoryConfig?.let { CategoryStore.updateConfig(it) }
                PromotionStore.syncFromApi(restored.promotions)
                ComboStore.syncFromApi(restored.combos)
                saveWidgetData(restored, selectedBusinessId, apiBaseUrl)
                val availableIds = restored.businesses.map { it.stableId }.toSet()
                // A saved business id that is missing from the returned businesses resets the
                // business, the salesperson, the step and the mode together, so no stale
                // salesperson or step outlives its business.
                if (selectedBusinessId != null && selectedBusinessId !in availableIds) {
                    selectedBusinessId = null
                    selectedSalespersonId = null
                    gerenciaStep = 0
                    gerenciaMode = false
                }
            } catch (e: Throwable) {
                // Non-critical caching, ignore errors
            }
        }

        // A successful result gives null here, so this block runs only on failure. An auth error
        // that remains after the retry ends the restore with an expiry message.
        result.exceptionOrNull()?.let { throwable ->
            if (isAuthError(throwable)) {
                errorMessage = "La sesión expiró. Inicia sesión nuevamente."
            } else {
                if (isOfflineFailure(throwable)) {
                    ConnectivityMonitor.markOffline()
                }
                // Any failure other than auth keeps the user in the app, first with the cached
                // bootstrap and otherwise with a bootstrap whose overview and orders are empty.
                val cached = OfflineBootstrapCache.load()
                bootstrap = cached
                    ?: ErpBootstrap(
                        LoginResponse(
                            accessToken = attemptToken,
                            user = AuthUser(
                                id = sessionData.userData.split("|").getOrElse(0) { "" },
                                email = sessionData.email,
                                name = sessionData.userData.split("|").getOrElse(1) { "" },
                                role = sessionData.userData.split("|").getOrElse(2) { "user" },
                            )
                        ),
                        ErpOverviewResponse(),
                        emptyList(),
                        ErpOrdersResponse(),
                    )
                // The message is cleared so the fallback data is shown without an error.
                errorMessage = null
            }
        }

        loading = false
        initialLoading = false
    }

    companion object {
        /**
         * runCatching turns exceptions from the request into a failed Result, which load inspects
         * with isAuthError and isOfflineFailure.
         */
        private suspend fun restoreBootstrap(
            scope: CoroutineScope,
            token: String,
            sessionData: LoginSessionData,
            baseUrl: String,
            businessId: String?,
        ): Result<ErpBootstrap> {
            // userData is split on "|" into id, name and role. Missing parts become empty strings,
            // and a missing role becomes "user", so "42|X" gives role "user".
            return runCatching {
                ErpApi.loadBootstrap(
                    baseUrl,
                    token,
                    LoginResponse(
                        accessToken = token,
                        user = AuthUser(
                            id = sessionData.userData.split("|").getOrElse(0) { "" },
                            email = sessionData.email,
                            name = sessionData.userData.split("|").getOrElse(1) { "" },
                            role = sessionData.userData.split("|").getOrElse(2) { "user" },
                        ),
                    ),
                    businessId,
                )
            }
        }
    }
}
