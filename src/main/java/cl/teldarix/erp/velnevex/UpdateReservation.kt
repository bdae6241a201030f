/*
 * Sends a JSON PATCH for one reservation with the same auth and business header as the promotion
 * update, but reports the outcome only as a Boolean.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

suspend fun updateReservation(
    baseUrl: String,
    reservationId: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): Boolean {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.patch("$apiBaseUrl/platform/erp/reservations/$reservationId") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    // The body is never read, so any 2xx status gives true and any server error detail is dropped.
    return response.status.value in 200..299
}
