/*
 * Deletes one reservation by sending a DELETE to the platform's ERP reservations endpoint with a
 * bearer token and business-id header, and reports the outcome as a Boolean.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header

internal suspend fun deleteReservationRequest(
    baseUrl: String,
    reservationId: String,
    accessToken: String,
    businessId: String,
): Boolean {
    val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.delete(
        urlString = "$normalizedBaseUrl/platform/erp/reservations/$reservationId",
    ) {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    // Any 2xx status counts as success; every other status returns false.
    return response.status.value in 200..299
}
