/*
 * Sends a JSON PATCH for one promotion, scoped to a business by a custom header, and turns the
 * reply into a PromotionSummary. Both a non-2xx status and a body that fails to decode end as
 * ApiException, so callers handle one failure type.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

suspend fun updatePromotion(
    baseUrl: String,
    promotionId: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): PromotionSummary {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.patch("$apiBaseUrl/platform/erp/promotions/$promotionId") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    // Error bodies are read as plain text and passed to extractErrorMessage before any decoding is
    // tried.
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
    val raw = response.body<String>()
    // A decode failure keeps the parser's own message, and the fixed Spanish text is used only
    // when that message is null.
    return runCatching { apiJson.decodeFromString<PromotionSummary>(raw) }
        .getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
}
