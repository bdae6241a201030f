/*
 * Wraps a promotion delete as a no-argument function, so it can be passed wherever a () -> Unit
 * callback is expected. Each call starts a new coroutine in the given scope.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PromotionDeleteAction(
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val promo: Promotion,
    private val onRefresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed delete is dropped silently: reload runs only after deletePromotion returns
            // without throwing.
            runCatching {
                ErpApi.deletePromotion(
                    baseUrl = apiBaseUrl,
                    accessToken = accessToken,
                    businessId = businessId,
                    promotionId = promo.id,
                )
            }.onSuccess { reload(scope, onRefresh, apiBaseUrl, accessToken, businessId) }
        }
    }
}
