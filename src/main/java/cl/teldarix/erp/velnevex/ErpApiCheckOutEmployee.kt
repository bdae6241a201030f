/*
 * Mirrors the check-in call for the workday check-out endpoint, with the same headers, body
 * handling and error path. A successful reply is decoded into an ErpOverviewResponse, and a
 * non-2xx status throws ApiException.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonObject

internal suspend fun checkOutEmployeeRequest(
  baseUrl: String,
  accessToken: String,
  businessId: String?,
  body: JsonObject,
): ErpOverviewResponse {
  val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
  val url = "$normalizedBaseUrl/platform/erp/workday/check-out"
  val response =
    httpClient.request {
      method = HttpMethod.Post
      url(url)
      bearerAuth(accessToken)
      // The business header is only sent when an id is actually present
      if (!businessId.isNullOrBlank()) {
        header("x-teldarix-erp-business-id", businessId)
      }
      contentType(ContentType.Application.Json)
      setBody(body)
    }
  // Redirect statuses such as 302 are also treated as failures here, not only 4xx and 5xx.
  if (response.status.value !in 200..299) {
    val rawBody = response.body<String>()
    throw ApiException(extractErrorMessage(rawBody))
  }
  // The decode happens only after the status check, so an error body is never parsed as an
  // overview.
  return response.body()
}
