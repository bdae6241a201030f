/*
 * Sends a JSON PATCH to update one combo of a business, authenticated by bearer token and a
 * business-id header, and returns the decoded ComboSummary. A 2xx response goes to
 * parseComboSummary, while any other status throws ApiException with the text from
 * extractErrorMessage.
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
 * Updates a combo via `PATCH /platform/erp/combos/{comboId}`.
 */
suspend fun updateCombo(
    baseUrl: String,
    comboId: String,
    accessToken: String,
    businessId: String,
    body: JsonObject,
): ComboSummary {
    val url = "${normalizeApiBaseUrl(baseUrl)}/platform/erp/combos/$comboId"
    val res = httpClient.patch(url) {
        bearerAuth(accessToken)
        header("x-teldarix-erp-business-id", businessId)
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    val status = res.status.value
    // A 2xx with an empty body, such as 204, fails decoding and still throws ApiException.
    if (status in 200..299) {
        return parseComboSummary(res.body<String>())
    }
    throw ApiException(extractErrorMessage(res.body<String>()))
}

private fun parseComboSummary(raw: String): ComboSummary {
    // Decode errors are rethrown as ApiException, using a fixed message when the error has none.
    return runCatching {
        apiJson.decodeFromString(ComboSummary.serializer(), raw)
    }.getOrElse { e ->
        throw ApiException(e.message ?: "No pudimos leer la respuesta del servidor.")
    }
}
