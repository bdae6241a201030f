/*
 * Sends a JSON object as a PATCH request with a bearer token and a business-id header, then parses
 * the reply. A 2xx reply is decoded into product summaries. Any other status raises an
 * ApiException with the message extracted from the same raw body.
 */
package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * PATCH /platform/erp/products — actualiza productos del negocio indicado.
 *
 * Devuelve el resumen de los productos de la clave `products` de la respuesta, o una lista vacía si no viene.
 */
class ErpApiUpdateProduct(
    baseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val body: JsonObject,
) {
    private val baseUrl = normalizeApiBaseUrl(baseUrl)

    public suspend operator fun invoke(): List<PreparedProductSummary> {
        val response = httpClient.patch("${baseUrl}/platform/erp/products") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(this@ErpApiUpdateProduct.body)
        }
        // The body is read once as text before the status check, so the success parser and the
        // error path share it.
        val raw = response.body<String>()
        if (response.status.value in 200..299) {
            // ignoreUnknownKeys lets extra fields at the root or in each summary through without
            // failing.
            val json = Json { ignoreUnknownKeys = true }
            val root = json.decodeFromString<JsonObject>(raw)
            val products = root["products"]
            // The element is turned back into a string and decoded again; only a missing key falls
            // back to the empty list.
            return products?.let { json.decodeFromString<List<PreparedProductSummary>>(it.toString()) } ?: emptyList()
        }
        throw ApiException(extractErrorMessage(raw))
    }
}
