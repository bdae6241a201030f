/*
 * Posts a JSON order for one business to the ERP orders endpoint after normalizing the base URL,
 * and decodes the reply into an OrderSummary; a failed status or an unreadable reply raises
 * ApiException.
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

internal suspend fun createOrderRequest(
  baseUrl: String,
  accessToken: String,
  businessId: String,
  body: JsonObject,
): OrderSummary {
  val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
  val response =
    httpClient.post("$apiBaseUrl/platform/erp/orders") {
      bearerAuth(accessToken)
      contentType(ContentType.Application.Json)
      // Scopes the order to the given business through a custom header.
      header("x-teldarix-erp-business-id", businessId)
      setBody(body)
    }
  if (!response.status.isSuccess()) {
    throw ApiException(extractErrorMessage(response.body<String>()))
  }
  // Decoding with apiJson turns a parse error into ApiException, carrying the decoder's message or
  // a fixed fallback.
  val rawText = response.body<String>()
  return runCatching { apiJson.decodeFromString(OrderSummary.serializer(), rawText) }
    .onFailure { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }
    .getOrThrow()
}
