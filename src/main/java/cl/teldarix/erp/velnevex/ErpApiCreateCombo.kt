/*
 * Creates a combo for one business, whose id is sent in a header along with a bearer token, and
 * returns the decoded ComboSummary or throws ApiException.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

internal suspend fun createCombo(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): ComboSummary {
    val root = normalizeApiBaseUrl(baseUrl)
    val response =
        httpClient.post("$root/platform/erp/combos") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    if (response.status.value !in 200..299) {
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
    // Decoding the text explicitly with apiJson lets parse failures surface as ApiException
    // instead.
    val text = response.body<String>()
    return try {
        apiJson.decodeFromString(ComboSummary.serializer(), text)
    } catch (e: Throwable) {
        // A decoding error without a message falls back to a fixed user-facing text.
        throw ApiException(e.message ?: "No pudimos leer la respuesta del servidor.")
    }
}
