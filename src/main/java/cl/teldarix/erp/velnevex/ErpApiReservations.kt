package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

internal suspend fun fetchReservations(baseUrl: String, accessToken: String, businessId: String): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.get("$apiBaseUrl/platform/erp/reservations") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    val body = response.body<String>()
    // Any status outside 200..299 throws ApiException, so callers only ever receive a successful
    // body.
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(body))
    }
    // Returned unparsed, the same as in fetchPromotions.
    return body
}
