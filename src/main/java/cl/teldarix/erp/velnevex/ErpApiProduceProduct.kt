/*
 * Sends a JSON body to the produce endpoint with bearer auth and a business-id header, turns any
 * non-2xx reply into an ApiException, and otherwise returns the products list decoded from the
 * reply.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Produces prepared products.
 * Backend endpoint: POST /platform/erp/products/produce
 *
 * @return List<PreparedProductSummary> read from the "products" field, empty when it is absent
 */
suspend fun produceProduct(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject
): List<PreparedProductSummary> {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response: HttpResponse = httpClient.post {
        url("$apiBaseUrl/platform/erp/products/produce")
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    // Any status outside 200..299 throws ApiException with the message extractErrorMessage draws
    // from the raw error body, so callers never get a list on failure.
    if (response.status.value !in 200..299) {
        val errorBody = response.body<String>()
        throw ApiException(extractErrorMessage(errorBody))
    }

    val raw = response.body<String>()
    val json = Json { ignoreUnknownKeys = true }
    // Only the "products" field is decoded, with unknown keys in each item skipped; a reply
    // without that field yields an empty list instead of an error.
    return json.decodeFromString<JsonObject>(raw)["products"]
        ?.let { json.decodeFromString<List<PreparedProductSummary>>(it.toString()) }
        ?: emptyList()
}
