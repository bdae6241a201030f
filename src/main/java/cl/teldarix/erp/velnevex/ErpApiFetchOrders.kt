/*
 * Requests the ERP orders endpoint with a bearer token and an optional business header, returning
 * the raw body on success and throwing ApiException otherwise.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

internal suspend fun fetchOrdersBody(
    baseUrl: String,
    limit: Int?,
    accessToken: String,
    businessId: String?
): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    // A null limit adds no query; other values are clamped, so 0 sends ?limit=1 and 5000 sends
    // ?limit=1000.
    val query = limit?.let { "?limit=${it.coerceIn(1, 1000)}" } ?: ""

    val response = httpClient.get("$apiBaseUrl/platform/erp/orders$query") {
        bearerAuth(accessToken)
        // A null or blank businessId leaves the header out.
        businessId?.takeIf { it.isNotBlank() }?.let { header("x-teldarix-erp-business-id", it) }
    }

    // Non-2xx responses carry an error payload that is turned into an ApiException
    if (response.status.value in 200..299) {
        return response.body<String>()
    }
    throw ApiException(extractErrorMessage(response.body<String>()))
}
