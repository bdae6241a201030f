/*
 * Sends a JSON promotion payload to the ERP promotions endpoint for one business and decodes the
 * whole reply as a single PromotionSummary. HTTP errors and unreadable replies both reach the
 * caller as ApiException.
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
import kotlinx.serialization.json.JsonObject

suspend fun createPromotionRequest(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): PromotionSummary {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.post("$apiBaseUrl/platform/erp/promotions") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    if (!response.status.isSuccess()) {
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

    val raw = response.body<String>()
    // A decoding failure is rethrown as ApiException with its own message, or a fixed Spanish
    // fallback when there is none.
    return runCatching {
        apiJson.decodeFromString(PromotionSummary.serializer(), raw)
    }.getOrElse {
        throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.")
    }
}
