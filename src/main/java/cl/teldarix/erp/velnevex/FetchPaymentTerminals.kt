/*
 * Requests the payment terminal list for one business and returns the raw response text unparsed,
 * so the caller does the decoding.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

suspend fun fetchPaymentTerminals(
    baseUrl: String,
    accessToken: String,
    businessId: String
): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.get("$apiBaseUrl/platform/erp/payment-terminals") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    // The body is read before the status check so that an error message can be taken from it.
    val body = response.body<String>()
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(body))
    }
    return body
}
