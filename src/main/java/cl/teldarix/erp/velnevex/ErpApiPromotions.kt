/*
 * Fetches a business's ERP promotions as raw response text, throwing on a non-2xx status.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

internal suspend fun fetchPromotions(baseUrl: String, accessToken: String, businessId: String): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.get("$apiBaseUrl/platform/erp/promotions") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    // The body is read before the status check so a failed response's text can feed the error
    // message.
    val body = response.body<String>()
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(body))
    }
    return body
}
