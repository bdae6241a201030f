/*
 * Sends a JSON product payload to the ERP products endpoint for one business and returns the
 * product summaries in the reply. The request carries a bearer token and a business-id header, and
 * a non-success status becomes an ApiException.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

suspend fun createProductRequest(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): List<PreparedProductSummary> {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.post("$apiBaseUrl/platform/erp/products") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    if (!response.status.isSuccess()) {
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

    val raw = response.body<String>()
    // Extra fields in the response or in each product are skipped instead of failing decoding.
    val json = Json { ignoreUnknownKeys = true }
    // The body is read as a generic object, then only the "products" value is decoded into
    // summaries, and a missing key gives an empty list.
    return json.decodeFromString(JsonObject.serializer(), raw)["products"]?.let {
        json.decodeFromString(ListSerializer(PreparedProductSummary.serializer()), it.toString())
    } ?: emptyList()
}
