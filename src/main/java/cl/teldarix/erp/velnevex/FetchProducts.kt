/*
 * Requests the product list for one business, using a bearer token and the business id header, and
 * returns the raw body text.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

suspend fun fetchProducts(
    baseUrl: String,
    accessToken: String,
    businessId: String
): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.get("$apiBaseUrl/platform/erp/products") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    val body = response.body<String>()
    // Any status outside 200 to 299 becomes an ApiException carrying the message extracted from
    // the body.
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(body))
    }
    return body
}
