package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

/** PATCH /platform/orders/status — actualiza el estado de una orden. */
class ErpApiUpdateOrderStatus(
    baseUrl: String,
    private val accessToken: String,
    private val body: JsonObject,
) {
    private val baseUrl = normalizeApiBaseUrl(baseUrl)

    public suspend operator fun invoke(): Unit {
        val response = httpClient.patch("${baseUrl}/platform/orders/status") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // Inside the builder, a bare `body` is the builder's own (empty) body.
            setBody(this@ErpApiUpdateOrderStatus.body)
        }
        // Any status from 200 to 299 counts as success, and in that case the response body is
        // never read.
        if (response.status.value in 200..299) {
            return
        }
        // Every other status throws ApiException built from the body text.
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
}
