/*
 * Requests the ERP combos endpoint for one business and returns the raw body text, throwing
 * ApiException on any non-2xx status.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

internal suspend fun getCombosBody(
    baseUrl: String,
    accessToken: String,
    businessId: String
): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.get("$apiBaseUrl/platform/erp/combos") {
        bearerAuth(accessToken)
        // Unlike the orders fetch, businessId is non-null here and the header is added even when
        // blank.
        header("x-teldarix-erp-business-id", businessId)
    }
    // Non-2xx responses carry an error payload that is turned into an ApiException
    if (response.status.value in 200..299) {
        return response.body<String>()
    }
    throw ApiException(extractErrorMessage(response.body<String>()))
}
