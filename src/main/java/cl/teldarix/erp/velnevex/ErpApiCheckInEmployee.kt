/*
 * Sends an employee's workday check-in to the ERP platform and returns the decoded overview. The
 * caller's JSON body is posted unchanged with the bearer token, and any non-2xx reply becomes an
 * ApiException instead of a result.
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

internal suspend fun checkInEmployeeRequest(
  baseUrl: String,
  accessToken: String,
  businessId: String?,
  body: JsonObject,
): ErpOverviewResponse {
  val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
  val url = "$normalizedBaseUrl/platform/erp/workday/check-in"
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
  // Only 200 through 299 count as success: a 201 goes on to decoding, while a 401 or 409 throws.
  if (response.status.value !in 200..299) {
    // The error body is read as plain text, so extractErrorMessage gets it whatever its shape.
    val rawBody = response.body<String>()
    throw ApiException(extractErrorMessage(rawBody))
  }
  // The body type is inferred from the return type ErpOverviewResponse.
  return response.body()
}
