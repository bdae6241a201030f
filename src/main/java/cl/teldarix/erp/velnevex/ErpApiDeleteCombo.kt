/*
 * Sends an authenticated DELETE for one combo by id and returns normally on any 2xx status. On any
 * other status it reads the reply text and throws ApiException with the message that
 * extractErrorMessage gets from it.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header

internal suspend fun deleteCombo(
  baseUrl: String,
  comboId: String,
  accessToken: String,
  businessId: String,
) {
  val base = normalizeApiBaseUrl(baseUrl)
  val resp = httpClient.delete("$base/platform/erp/combos/$comboId") {
    bearerAuth(accessToken)
    header("x-teldarix-erp-business-id", businessId)
  }
  if (resp.status.value in 200..299) {
    return
  }
  val bodyText = resp.body<String>()
  throw ApiException(extractErrorMessage(bodyText))
}
