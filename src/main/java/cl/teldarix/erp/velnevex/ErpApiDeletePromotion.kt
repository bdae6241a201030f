/*
 * Deletes one promotion with a bearer-authenticated request scoped to a business by header,
 * returning nothing on success; any status outside 200..299 throws ApiException with the message
 * extracted from the response body.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header

suspend fun erpApiDeletePromotion(baseUrl: String, promotionId: String, accessToken: String, businessId: String) {
    val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
    val url = "$normalizedBaseUrl/platform/erp/promotions/$promotionId"

    val response = httpClient.delete(url) {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }

    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
}
