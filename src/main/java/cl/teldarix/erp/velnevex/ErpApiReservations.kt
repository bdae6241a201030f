/*
 * Loads a business's reservations from the ERP API and decodes the "reservations" array into
 * Compose state. Fetching throws on a non-2xx status, and refreshing catches that and any parse
 * error, recording the message instead.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun fetchReservations(baseUrl: String, accessToken: String, businessId: String): String {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val response = httpClient.get("$apiBaseUrl/platform/erp/reservations") {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
    }
    val body = response.body<String>()
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(body))
    }
    return body
}

/** Reloads the business's reservations into [reservations]; a failure is kept in [syncError] and the list stays. */
internal suspend fun refreshReservations(
    bizId: String,
    apiBaseUrl: String,
    token: String,
    reservations: MutableState<List<ErpReservationInfo>>,
    syncError: MutableState<String?>,
) {
    // Any exception ends up in syncError, with the Spanish fallback used when its message is null.
    runCatching {
        // A non-object reply or a missing "reservations" key gives null here, so the list becomes
        // empty instead of failing.
        val array = (apiJson.parseToJsonElement(fetchReservations(apiBaseUrl, token, bizId)) as? JsonObject)?.get("reservations")
        array?.let { apiJson.decodeFromJsonElement<List<ErpReservationInfo>>(it) }.orEmpty()
    }.onSuccess { reservations.value = it; syncError.value = null }
        .onFailure { syncError.value = it.message ?: "No se pudieron cargar las reservas" }
}
