/*
 * Deletes one product with a request scoped to a business by header, then returns the product
 * summaries the server sends back under "products"; a non-2xx status throws ApiException with a
 * message taken from the body.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

suspend fun erpApiDeleteProduct(baseUrl: String, productId: String, accessToken: String, businessId: String): List<PreparedProductSummary> {
    val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
    val url = "$normalizedBaseUrl/platform/erp/products/$productId"

    val response = httpClient.delete(url) {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }

    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

    val rawPayload: String = response.body()
    // Unknown keys are ignored, so extra server fields in a summary do not fail decoding.
    val jsonParser = Json { ignoreUnknownKeys = true }
    val dynamicPayload = jsonParser.decodeFromString<JsonObject>(rawPayload)
    // A payload without a "products" key yields an empty list instead of an error.
    val productsPayload = dynamicPayload["products"] ?: return emptyList()

    return jsonParser.decodeFromString<List<PreparedProductSummary>>(productsPayload.toString())
}
