/*
 * Posts a JSON finance entry to the ERP entries endpoint with a bearer token and decodes the reply
 * into a FinanceEntrySummary.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

internal suspend fun createFinanceEntryRequest(
  apiBaseUrl: String,
  accessToken: String,
  body: JsonObject,
): FinanceEntrySummary {
  val response =
    httpClient.post("$apiBaseUrl/platform/erp/finance/entries") {
      bearerAuth(accessToken)
      contentType(ContentType.Application.Json)
      setBody(body)
    }
  // A non-2xx status throws ApiException with the message extracted from the body text, so no
  // summary is decoded.
  if (!response.status.isSuccess()) {
    throw ApiException(extractErrorMessage(response.body<String>()))
  }
  return response.body()
}
