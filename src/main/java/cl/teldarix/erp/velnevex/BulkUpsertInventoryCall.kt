/*
 * Posts a JSON body to the inventory bulk-upsert endpoint under the normalized base URL with a
 * bearer token. On a 2xx status it returns Unit; on any other status it throws ApiException built
 * from the error message extracted from the response text.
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

suspend fun bulkUpsertInventoryCall(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
) {
    val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
    // The request matches adjustCustomerPointsCall except that the business header is conditional:
    // a blank id such as "  " sends no header at all.
    return httpClient.post {
            url("$normalizedBaseUrl/platform/erp/inventory/bulk-upsert")
            bearerAuth(accessToken)
            // The business header is only sent when a business id is given
            businessId.takeIf { it.isNotBlank() }?.let { header("x-teldarix-erp-business-id", it) }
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
