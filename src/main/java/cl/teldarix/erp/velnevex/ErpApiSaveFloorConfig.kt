/*
 * Posts a floor configuration as JSON and returns the FloorConfig the backend sends back, throwing
 * ApiException when the status is not 2xx.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

/**
 * Saves the floor configuration.
 * Backend endpoint: POST /platform/erp/tables/floor-config
 *
 * @return FloorConfig — the floor config returned by the backend
 */
suspend fun saveFloorConfig(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject
): FloorConfig {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    // A blank business id becomes null, so the business-id header is left out instead of being
    // sent empty.
    val bizId = businessId.takeIf { it.isNotBlank() }
    val response: HttpResponse = httpClient.post {
        url("$apiBaseUrl/platform/erp/tables/floor-config")
        bearerAuth(accessToken)
        if (bizId != null) header("x-teldarix-erp-business-id", bizId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    if (response.status.value !in 200..299) {
        val errorBody = response.body<String>()
        throw ApiException(extractErrorMessage(errorBody))
    }

    // The whole 2xx body is decoded by httpClient straight into FloorConfig, unlike
    // produceProduct, which parses the text itself.
    return response.body()
}
