/*
 * Sends a JSON PATCH that changes the business's customer points program settings, authenticated
 * by bearer token and a business-id header. A 2xx response returns without reading the body, while
 * any other status throws ApiException with the text from extractErrorMessage.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

/**
 * Updates the customer points program settings.
 */
suspend fun updateCustomerPointsProgram(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
) {
    val url = "${normalizeApiBaseUrl(baseUrl)}/platform/erp/customer-points/program"
    val res = httpClient.patch(url) {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }
    // The success body is never decoded, so an empty 2xx response still succeeds.
    if (res.status.value in 200..299) {
        return
    }
    throw ApiException(extractErrorMessage(res.body<String>()))
}
