/*
 * Posts a JSON body with a bearer token to one table's close endpoint and returns the reply as a
 * TableSummary, or throws ApiException on failure.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject

internal suspend fun closeTable(
    baseUrl: String,
    tableId: String,
    accessToken: String,
    body: JsonObject,
): TableSummary {
    val root = normalizeApiBaseUrl(baseUrl)
    val response =
        httpClient.post("$root/platform/erp/tables/$tableId/close") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    if (response.status.value !in 200..299) {
        // Any status outside 200..299 reads the body as text so that its error message can be
        // extracted.
        throw ApiException(extractErrorMessage(response.body<String>()))
    }
    return response.body()
}
