/*
 * Posts a JSON reservation body to the ERP reservations endpoint with a bearer token and a
 * business-id header, and returns the decoded ErpReservationInfo. It returns null on a non-2xx
 * status or on a reply that cannot be read or decoded.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

internal suspend fun createReservation(
  baseUrl: String,
  accessToken: String,
  businessId: String,
  body: kotlinx.serialization.json.JsonObject,
): ErpReservationInfo? {
  val base = normalizeApiBaseUrl(baseUrl)
  val resp = httpClient.post("$base/platform/erp/reservations") {
    bearerAuth(accessToken)
    header("x-teldarix-erp-business-id", businessId)
    contentType(ContentType.Application.Json)
    setBody(body)
  }
  // A failure status returns null before the body is read, so callers cannot tell a rejected
  // request from an undecodable reply.
  if (resp.status.value !in 200..299) {
    return null
  }
  // A body that cannot be read or decoded yields null instead of an error.
  return runCatching {
    val text = resp.body<String>()
    apiJson.decodeFromString(ErpReservationInfo.serializer(), text)
  }.getOrNull()
}
