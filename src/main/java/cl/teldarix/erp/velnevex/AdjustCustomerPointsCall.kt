/*
 * Posts a JSON body to the customer-points adjust endpoint under the normalized base URL. It uses
 * a bearer token and the business id header, and returns nothing on success.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

suspend fun adjustCustomerPointsCall(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
) {
    val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
    // Any status outside 200..299, such as 404, reads the body as text and throws ApiException
    // with the extracted message.
    return httpClient.post {
            url("$normalizedBaseUrl/platform/erp/customer-points/adjust")
            bearerAuth(accessToken)
            // Sent even when businessId is blank, unlike the bulk inventory call.
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        .let { response ->
            when (response.status.value) {
                in 200..299 -> Unit
                else -> throw ApiException(extractErrorMessage(response.body<String>()))
            }
        }
}
