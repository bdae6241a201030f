/*
 * Sets up the shared Ktor client for the ERP backend and wraps every HTTP call made through it. A
 * send interceptor swaps in renewed bearer tokens, records each request's method, URL, auth and
 * status in ApiErrorContext, retries once after a 401 with a silently refreshed token, and turns
 * connectivity exceptions into ApiException. The interceptor is registered by a top-level Unit
 * property, which is initialised together with httpClient in this file's class. ErpApi and
 * createSaleInternal build URLs through normalizeApiBaseUrl and turn non-2xx bodies into coded
 * messages with extractErrorMessage, which reads what the interceptor recorded for the same
 * request. The remaining helpers repair malformed overview JSON, convert between JSON and plain
 * values, and derive payment keys from the sales configuration.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.buildJsonObject
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Base URL por defecto del backend. Una base sin esquema se normaliza en
// normalizeApiBaseUrl.
const val DEFAULT_ERP_API_BASE_URL: String = "https://erp.example"

// Sin ignoreUnknownKeys, kotlinx.serialization falla al decodear JSON con campos que
// la data class no declara.
internal val apiJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
/**
 * One client shared by every call in this file, including the token refresh, so they all pass
 * through the interceptor below. ContentNegotiation uses apiJson, so body<T>() and setBody with
 * serializable objects follow the same lenient decoding and the same rules for defaults and nulls.
 */
val httpClient = HttpClient(CIO) {
    // TLS setup for the CIO engine is delegated to configureCioTls.
    engine { configureCioTls(this) }
    install(ContentNegotiation) { json(apiJson) }
    // HttpSend is installed explicitly so that plugin(HttpSend) can find it when the interceptor
    // is registered.
    install(HttpSend)
}

// Interceptor de envío: aplica el token ya renovado, registra el contexto de error y,
// ante un 401 fuera de las rutas de autenticación, renueva el token en silencio y
// reintenta la request una sola vez con el token nuevo.
@Suppress("unused")
private val apiInterceptorRegistration: Unit = httpClient.plugin(HttpSend).intercept { request ->
    val method = request.method.value
    // The URL string is taken before any header change and is reused when the retry is recorded,
    // so both entries name the same endpoint.
    val url = request.url.toString()
    // Si el token del request ya fue renovado, se envía el vigente.
    val alias = RefreshedToken.resolve(bearerTokenOf(request.headers[HttpHeaders.Authorization]))
    // A non-null alias replaces the header before anything is recorded or sent, so the context and
    // the 401 check below both see the swapped token.
    if (alias != null) {
        request.headers[HttpHeaders.Authorization] = "Bearer $alias"
    }
    // Recording happens before execute, so a connectivity failure that throws still leaves method,
    // URL and auth in the context for the error message.
    ApiErrorContext.record(method, url, request.headers[HttpHeaders.Authorization])
    try {
        val call = execute(request)
        // The status is recorded for every response, including non-2xx ones, because
        // extractErrorMessage gives it priority over any statusCode in the body.
        ApiErrorContext.recordStatus(call.response.status.value)
        // Login, refresh and register are excluded. refreshSessionTokenSilently posts through this
        // same client, so without this check a 401 from /auth/refresh would set off another
        // refresh.
        if (call.response.status == HttpStatusCode.Unauthorized &&
            !isAuthPath(request.url.build().encodedPath)
        ) {
            // Read after the alias swap, so this is the token that was actually sent. Requests
            // made without a token (login, app update) give null and their 401 is returned
            // unchanged.
            val oldToken = bearerTokenOf(request.headers[HttpHeaders.Authorization])
            if (oldToken != null) {
                // Se consume el cuerpo del 401 antes de renovar.
                runCatching { call.response.bodyAsText() }
                // The built request URL gives the refresh its scheme, host, port and /api/vN
                // prefix, so the refresh goes to the same server as the failed call.
                val fresh = refreshSessionTokenSilently(oldToken, request.url.build())
                // When the refresh fails, the original 401 is returned. The caller then sees a
                // non-2xx status and extractErrorMessage tags it E401-AUTH.
                if (fresh != null) {
                    // Reintento único con el token recién emitido.
                    request.headers[HttpHeaders.Authorization] = "Bearer $fresh"
                    // The retry is recorded with a masked value, so a later message reports the
                    // token as present ("******") rather than AUSENTE.
                    ApiErrorContext.record(method, url, "Bearer ******")
                    // execute passes the request on down the send chain rather than back into this
                    // interceptor, so a second 401 is returned as is and never triggers another
                    // refresh.
                    val retry = execute(request)
                    ApiErrorContext.recordStatus(retry.response.status.value)
                    // The retry response is returned whatever its status, and the caller's status
                    // check handles it like any other response.
                    retry
                } else {
                    call
                }
            } else {
                call
            }
        } else {
            call
        }
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown unchanged so that a cancelled caller is not reported
        // as a network error.
        throw e
    } catch (t: Throwable) {
        // Fallas de conectividad (DNS, TLS, timeout) llegan acá sin respuesta HTTP:
        // se traducen a un error legible.
        ApiErrorContext.recordStatus(-1)
        // Status -1 marks "no HTTP response". The friendly text becomes the exception message and
        // the original throwable is kept as its cause.
        throw ApiException(friendlyNetworkMessage(t), t)
    }
}

// Renovación silenciosa del token de sesión: POST /auth/refresh contra el mismo
// host:puerto y basePath del request original, con el token actual. Si el server
// entrega un token nuevo se persiste (cuando la sesión guardada aún usa el viejo) y
// se registra en RefreshedToken. Devuelve null ante cualquier falla.
private suspend fun refreshSessionTokenSilently(oldToken: String, anyUrl: Url): String? {
    // Takes the first /api/vN segment of the request path, e.g. /api/v2 from
    // /api/v2/platform/erp/team. A path without one falls back to /api/v1.
    val basePath = Regex("/api/v\\d+").find(anyUrl.encodedPath)?.value ?: "/api/v1"
    val hostPort = if (anyUrl.port == anyUrl.protocol.defaultPort) "" else ":${anyUrl.port}"
    val url = "${anyUrl.protocol.name}://${anyUrl.host}$hostPort$basePath/auth/refresh"
    return try {
        // The call runs through the interceptor, which skips refreshing because of isAuthPath and
        // wraps connectivity failures in ApiException. The catch below turns that into null.
        val response: HttpResponse = httpClient.post(url) {
            header(HttpHeaders.Authorization, "Bearer $oldToken")
            // No body is sent. Only the old token in the Authorization header identifies the
            // session.
            contentType(ContentType.Application.Json)
        }
        // A non-2xx refresh gives null without reading the body, so the caller keeps its original
        // 401.
        if (response.status.value !in 200..299) return null
        // The body must be a JSON object. Anything else, or invalid JSON that throws, ends in
        // null.
        val root = apiJson.parseToJsonElement(response.body<String>()) as? JsonObject ?: return null
        // A missing accessToken gives null, and so does JSON null, whose contentOrNull is null.
        val newToken = (root["accessToken"] as? JsonPrimitive)?.contentOrNull ?: return null
        // Solo se persiste si la sesión guardada sigue usando el token viejo.
        runCatching {
            // A storage failure is swallowed by runCatching, so the new token is still registered
            // and returned.
            val data = SessionManager.getLoginData()
            // When the saved session already holds a different token, for example because another
            // refresh or login stored one, it is left untouched.
            if (data != null && data.accessToken == oldToken) {
                SessionManager.saveLoginData(
                    data.email, newToken, data.userData, data.apiBaseUrl,
                )
            }
        }
        // Las requests que aún lleven el token viejo pasan a usar el nuevo.
        RefreshedToken.source = oldToken
        RefreshedToken.current = newToken
        newToken
    } catch (t: Throwable) {
        // Every failure, including parse errors and the ApiException from the interceptor, becomes
        // null, and the caller falls back to its current token or response.
        null
    }
}

// Texto legible de una falla de conectividad (DNS, TLS, timeout, host caído,
// conexión cortada), clasificada por el nombre y los mensajes de la excepción.
private fun friendlyNetworkMessage(t: Throwable): String {
    val name = t::class.simpleName ?: ""
    val detail = (t.message ?: "").trim()
    // Walks the whole cause chain, so a wrapped root cause such as a resolver error is still
    // classified.
    val causeText = generateSequence(t.cause) { it.cause }.joinToString(" ") { it.message ?: "" }
    // Class simple name, message and cause messages are joined into one text for the pattern
    // checks.
    val all = "$name $detail $causeText"
    fun has(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(all)
    // The first matching rule wins, so order matters. A SocketTimeoutException has "Timeout" in
    // its name and is reported as a timeout before the later "Socket" rule is tried.
    val kind = when {
        has("Timeout|timed out|timeout") -> "tiempo de espera agotado (el servidor no respondió)"
        has("UnknownHost|UnresolvedAddress|unable to resolve|EAI_AGAIN|nodename") ->
            "no se pudo resolver el servidor (¿sin internet o DNS?)"
        has("SSL|PKIX|Certificate|handshake") -> "error de seguridad de la conexión (SSL)"
        has("refused|unreachable|No route|ENETUNREACH|EHOSTUNREACH|ECONNREFUSED|Connect exception|Connect\\b") ->
            "no se pudo conectar con el servidor"
        has("Socket|ClosedChannel|Connection reset|EOF|closed") ->
            "la conexión se cortó durante la transferencia"
        else -> "fallo de conexión"
    }
    // The parenthesised detail is the message, else the class name, else "sin detalle". A
    // SocketTimeoutException with message "Read timed out" gives "[E-RED] Error de red: tiempo de
    // espera agotado (el servidor no respondió) (Read timed out)".
    val extra = detail.ifBlank { name.ifBlank { "sin detalle" } }
    return "[E-RED] Error de red: $kind ($extra)"
}

// Saca el token pelado (sin el esquema "Bearer ") del valor del header
// Authorization. null si no hay header o queda vacío.
private fun bearerTokenOf(header: String?): String? =
    header?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotBlank() }

// Rutas de autenticación donde un 401 es un login fallido legítimo: no se renueva
// el token (y /auth/refresh jamás se renueva a sí mismo).
private fun isAuthPath(path: String): Boolean =
    path.endsWith("/auth/login") || path.endsWith("/auth/refresh") || path.endsWith("/auth/register")

// ¿La falla es una sesión rechazada (401)? extractErrorMessage la marca E401-AUTH.
fun isAuthError(t: Throwable?): Boolean =
    generateSequence(t) { it.cause }.any { it.message.orEmpty().contains("E401-AUTH") }

// Renueva el token de la sesión contra POST /auth/refresh. Con un token nuevo lo
// deja en el bootstrap (y en la sesión guardada); si la renovación falla devuelve
// el token recibido.
suspend fun refreshSessionToken(
    apiBaseUrl: MutableState<String>,
    bootstrap: MutableState<ErpBootstrap?>,
    token: String,
): String {
    val fresh = refreshSessionTokenSilently(token, Url(normalizeApiBaseUrl(apiBaseUrl.value))) ?: return token
    // Only an existing bootstrap is updated: copy swaps the login's accessToken and keeps every
    // other field. A null bootstrap stays null.
    bootstrap.value?.let { bootstrap.value = it.copy(login = it.login.copy(accessToken = fresh)) }
    // On success the new token is returned so the caller can repeat its request. On failure the
    // elvis above has already returned the token it was given.
    return fresh
}

// Historial local de errores en teldarix-errors.log, dentro del directorio de datos
// de la app.
private fun appendApiErrorLog(text: String) {
    // Logging never throws: file errors are swallowed, and a blank data directory means nothing is
    // written.
    runCatching {
        val dir = SessionManager.appDataDir()
        if (dir.isNotBlank()) {
            // One line per entry, prefixed with epoch milliseconds and appended to any existing
            // file.
            File(dir, "teldarix-errors.log")
                .appendText("${System.currentTimeMillis()} $text\n")
        }
    }
}

/**
 * Any decoding failure, such as a missing required field or a wrong type, becomes ApiException
 * carrying the serializer's message, so callers handle a single exception type. Unknown keys are
 * ignored by apiJson.
 */
private inline fun <reified T> decodeApiBody(raw: String): T =
    runCatching { apiJson.decodeFromString<T>(raw) }.getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del servidor.") }

fun normalizeApiBaseUrl(rawBaseUrl: String): String {
    // Blank or whitespace-only input falls back to the default base.
    var normalized = rawBaseUrl.trim()
    if (normalized.isEmpty()) normalized = DEFAULT_ERP_API_BASE_URL

    // Las IPs antiguas del servidor se redirigen a la base por defecto.
    if (normalized.startsWith("http://203.0.113.10") ||
        normalized.startsWith("http://203.0.113.20")
    ) {
        // A base starting with either listed http address is replaced wholesale, and any path it
        // carried is dropped with it.
        normalized = DEFAULT_ERP_API_BASE_URL
    }

    if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
        val hostPart = normalized.substringBefore('/')
        val isLocal =
            hostPart.startsWith("localhost", ignoreCase = true) ||
                hostPart.startsWith("127.") ||
                hostPart.startsWith("") ||
                Regex("").containsMatchIn(hostPart) ||
                Regex("").containsMatchIn(hostPart) ||
                hostPart.endsWith(".local", ignoreCase = true)
        val scheme = if (isLocal) "http://" else "https://"
        normalized = scheme + normalized
    }

    normalized = normalized.trimEnd(*charArrayOf())
    return when {
        normalized.endsWith("/api/v1") -> normalized
        normalized.endsWith("/api") -> "$normalized"
        else -> "$normalized/api/v1"
    }
}

fun extractErrorMessage(raw: String): String {
    var serverMessage: String? = null
    var statusCodeFromBody: Int? = null
    // A body that is not JSON is not an error here: serverMessage and statusCodeFromBody stay null
    // and the code falls to the fallbacks below.
    runCatching {
        val root = apiJson.parseToJsonElement(raw)
        if (root is JsonObject) {
            // "message" may be a string or an array of strings. ["name is required","price must be
            // positive"] becomes "name is required. price must be positive". When neither form
            // gives text, "error" is used.
            serverMessage = when (val messageNode = root["message"]) {
                is JsonPrimitive -> messageNode.contentOrNull
                is JsonArray -> messageNode.joinToString(". ") { it.jsonPrimitive.contentOrNull.orEmpty() }
                else -> null
            } ?: root["error"]?.jsonPrimitive?.contentOrNull
            // statusCode is read from the primitive's content, so both 400 and "400" parse to 400.
            statusCodeFromBody = (root["statusCode"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
        }
    }

    // Prioridad del status: el registrado por el interceptor, luego el del cuerpo.
    val status = ApiErrorContext.status.takeIf { it != -1 } ?: statusCodeFromBody ?: -1
    val code = when {
        status == 400 -> "E400-REQ"
        status == 401 -> "E401-AUTH"
        status == 403 -> "E403-PERM"
        status == 404 -> ""
        status == 409 -> "E409-CONF"
        status == 422 -> "E422-VAL"
        status == 429 -> "E429-LIMIT"
        status in 500..599 -> ""
        // An unlisted status that comes with a server message is tagged "<status>-API", e.g.
        // 418-API. Without a message, or with status -1, the tag is E-PARSE.
        serverMessage != null -> if (status > 0) "$status-API" else "E-PARSE"
        else -> "E-PARSE"
    }

    // The server text is cut to 240 characters before trimming. A 401 with an empty body gives
    // E401-AUTH with the fallback "No autorizado".
    val cleanMessage = serverMessage.orEmpty().take(240).trim().ifBlank {
        when (code) {
            "E-PARSE" -> "Respuesta no reconocida del servidor"
            "E404-NF" -> "Recurso no encontrado"
            "E500-SRV" -> "Error interno del servidor"
            "E401-AUTH" -> "No autorizado"
            else -> "Solicitud rechazada"
        }
    }

    // Method and URL come from the last ApiErrorContext record. When no URL was recorded,
    // "endpoint desconocido" is shown.
    val where = if (ApiErrorContext.url.isNotBlank())
        "${ApiErrorContext.method.ifBlank { "?" }} ${ApiErrorContext.url}"
    else "endpoint desconocido"
    // The token itself never reaches the message or the log, only whether an Authorization value
    // was recorded.
    val tokenState = if (ApiErrorContext.auth == null) "AUSENTE" else "******"
    // Diagnóstico legible según el código.
    val diag = when (code) {
        "E401-AUTH" -> "la sesión expiró o el token es inválido — la app la renueva sola; si persiste, vuelve a iniciar sesión"
        "E403-PERM" -> "tu cuenta no tiene permisos para esta operación"
        "E404-NF" -> "el recurso ya no existe en el servidor"
        "E409-CONF" -> "conflicto con un estado previo (¿doble envío?)"
        "E422-VAL", "E400-REQ" -> "el servidor rechazó los datos enviados (revisa los campos)"
        "E429-LIMIT" -> "demasiadas solicitudes seguidas — espera unos segundos"
        "E500-SRV" -> "falla interna del servidor (no es tu conexión ni tu dispositivo)"
        else -> "respuesta inesperada — puede ser un proxy/portal de red o un error del servidor"
    }
    // Worked example: a 401 with {"message":"Token expired"} gives "[E401-AUTH] Token expired ·
    // HTTP 401 · POST <url> · Token: ****** · Diagnóstico: …". isAuthError searches for the
    // E401-AUTH tag, and the "HTTP 404" text appears for any 404.
    val out = "[$code] $cleanMessage · HTTP $status" +
        " · $where · Token: $tokenState · Diagnóstico: $diag · Detalle en teldarix-errors.log"
    // Every call appends a line, so each failed request handled through send or createSaleInternal
    // adds one entry to the log.
    appendApiErrorLog(out)
    return out
}

// Serializa las presentaciones (packs) de un producto como arreglo JSON.
internal fun packagePresentationsJson(packages: List<PackagePresentation>) =
    kotlinx.serialization.json.buildJsonArray {
        // One object per pack in list order with all four fields. An empty list gives [].
        packages.forEach { pack ->
            add(
                kotlinx.serialization.json.buildJsonObject {
                    put("label", pack.label)
                    put("quantity", pack.quantity)
                    put("barcode", pack.barcode)
                    put("priceCents", pack.priceCents)
                },
            )
        }
    }

// Stock derivado de una presentación: cuántos packs completos sustenta el stock
// base (piso de unidades base / unidades por pack). Sin unidades por pack válidas,
// stock 0.
fun packDerivedStock(baseStock: Double, unitsPerPack: Double): Double =
    if (unitsPerPack > 0) floor(baseStock / unitsPerPack) else 0.0

// Presentación de cantidad para el stock (piezas, kilos, packs) sin colgar ".0" a
// los enteros.
fun packStockLabel(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Flattens one JSON value for map-shaped results. Both primitive branches return content, so
 * numbers and booleans come back as strings (11900 becomes "11900", true becomes "true"), and
 * objects and arrays come back as their JSON text.
 */
internal fun JsonElement.toPlainValue(): Any? {
    return when (this) {
        // JsonNull must be checked before JsonPrimitive because JsonNull is itself a primitive and
        // its content is the text "null".
        JsonNull -> null
        is JsonPrimitive -> when {
            isString -> content
            else -> content
        }
        else -> toString()
    }
}

/**
 * Recursive conversion used for request bodies built from maps. Map keys become strings through
 * toString, null becomes JsonNull, and any type not listed becomes a string primitive of its
 * toString. For example, mapOf("capacity" to 4, "chairs" to null) becomes
 * {"capacity":4,"chairs":null}.
 */
fun Any?.toJsonElement(): JsonElement {
    return when (this) {
        null -> JsonNull
        is String -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonElement() })
        is List<*> -> JsonArray(map { it.toJsonElement() })
        is Array<*> -> JsonArray(map { it.toJsonElement() })
        else -> JsonPrimitive(toString())
    }
}

// Decodifica el overview; si falla, reintenta sobre el JSON saneado.
internal fun decodeOverviewResponse(raw: String): ErpOverviewResponse =
    runCatching { apiJson.decodeFromString<ErpOverviewResponse>(raw) }
        .recoverCatching { apiJson.decodeFromString<ErpOverviewResponse>(sanitizeMalformedOverviewJson(raw)) }
        .getOrElse { throw ApiException(it.message ?: "No pudimos leer la respuesta del ERP.") }

// Reparación tolerante del JSON del overview: comas faltantes entre campos y
// números con separadores de miles/decimales en los campos numéricos.
private fun sanitizeMalformedOverviewJson(raw: String): String {
    var sanitized = raw
    // Commas are repaired first, and the numeric passes then run on that repaired text.
    sanitized = repairMissingCommasBetweenFields(sanitized)
    // Only these four fields are rewritten. Every other number in the overview is left as the
    // server sent it.
    listOf("stock", "minimumStock", "costCents", "priceCents").forEach { field ->
        sanitized = sanitizeNumericField(sanitized, field)
    }
    // The result is decoded again by decodeOverviewResponse, and a second failure surfaces as
    // ApiException.
    return sanitized
}

private fun repairMissingCommasBetweenFields(raw: String): String =
    raw.replace(Regex(""), "\$1,\$2")
        .replace(Regex(""), "")

private fun sanitizeNumericField(raw: String, fieldName: String): String {
    // Each match ends where the field's value begins, and that position is where the numeric
    // literal is read.
    val pattern = Regex("\"" + fieldName + "")
    // Matches are collected up front against the original text, so their ranges refer to raw and
    // not to the rewritten builder.
    val matches = pattern.findAll(raw).toList()
    if (matches.isEmpty()) return raw

    val result = StringBuilder(raw)
    // offset adds up the length change of earlier replacements. If "1.250.000" (9 characters)
    // becomes "1250000" (7), offset becomes -2 and the next value start moves two places left.
    var offset = 0
    matches.forEach { match ->
        val valueStart = match.range.last + 1 + offset
        val valueEnd = findNumericLiteralEnd(result, valueStart)
        // No digits at the value start, for example a quoted string or null, leaves that match
        // untouched.
        if (valueEnd <= valueStart) return@forEach

        val originalValue = result.substring(valueStart, valueEnd)
        val normalizedValue = normalizeMalformedNumericLiteral(originalValue)
        result.replace(valueStart, valueEnd, normalizedValue)
        // The offset is updated after each replacement so the start of every later match stays
        // aligned with the edited builder.
        offset += normalizedValue.length - originalValue.length
    }
    return result.toString()
}

// Fin del literal numérico que empieza en startIndex (signo, dígitos y separadores
// '.'/',' entre dígitos); startIndex si no hay dígitos.
private fun findNumericLiteralEnd(source: CharSequence, startIndex: Int): Int {
    var index = startIndex
    if (index >= source.length) return index
    // A leading minus is consumed, but if no digit follows, the start index is returned and the
    // minus is left alone.
    if (source[index] == '-') index++

    var seenDigit = false
    while (index < source.length) {
        val char = source[index]
        when {
            char.isDigit() -> {
                seenDigit = true
                index++
            }
            (char == '.' || char == ',') && index + 1 < source.length && source[index + 1].isDigit() && seenDigit -> {
                index++
            }
            else -> return if (seenDigit) index else startIndex
        }
    }
    // Reaching the end of the text while still in digits returns the end. A text with no digit
    // returns startIndex, which callers read as "no literal".
    return if (seenDigit) index else startIndex
}

private fun normalizeMalformedNumericLiteral(value: String): String {
    val trimmed = value.trim()
    val dotCount = trimmed.count { it == '.' }
    val commaCount = trimmed.count { it == ',' }

    return when {
        // Several dots and no comma are read as thousands separators: "1.250.000" becomes
        // "1250000".
        dotCount > 1 && commaCount == 0 -> trimmed.replace(".", "")
        // Several commas and no dot are likewise read as thousands separators: "1,250,000" becomes
        // "1250000".
        commaCount > 1 && dotCount == 0 -> trimmed.replace(",", "")
        dotCount > 0 && commaCount > 0 -> {
            val lastDot = trimmed.lastIndexOf('.')
            val lastComma = trimmed.lastIndexOf(',')
            // When both kinds appear, the last separator is the decimal point: "1.250,75" becomes
            // "1250.75", and "1,250.75" becomes "1250.75" through the else branch.
            if (lastComma > lastDot) {
                trimmed.replace(".", "").replace(",", ".")
            } else {
                trimmed.replace(",", "")
            }
        }
        // A single comma is read as a decimal comma: "2,5" becomes "2.5". A single dot or no
        // separator is kept, so "1.250" stays the number 1.25.
        commaCount == 1 && dotCount == 0 -> trimmed.replace(",", ".")
        else -> trimmed
    }
}

// Keys de pago habilitados según la configuración de ventas. Sin configuración se
// ofrecen efectivo, transferencia y tarjeta; si ninguno coincide, solo efectivo.
fun enabledPaymentKeys(salesConfig: SalesConfig?): List<String> {
    // A missing config and a config with no methods are treated the same way.
    val configuredMethods = salesConfig?.paymentMethods.orEmpty()
    if (configuredMethods.isEmpty()) return listOf("EFECTIVO", "TRANSFERENCIA", "TARJETA")
    // (valor configurado, key canónico)
    val methods = listOf(
        "cash" to "EFECTIVO", "card" to "TARJETA", "transfer" to "TRANSFERENCIA",
        "amipass" to "AMIPASS", "edenred" to "EDENRED", "pluxee" to "PLUXEE", "" to "",
    )
    // Matching is exact and case-sensitive, and the result follows the order of this table rather
    // than the configured order. ["transfer","cash"] gives ["EFECTIVO","TRANSFERENCIA"], and a
    // configured "Cash" matches nothing.
    val enabled = methods.filter { configuredMethods.contains(it.first) }.map { it.second }
    // A config holding only unmatched values, e.g. ["internal"], still yields cash alone.
    return if (enabled.isEmpty()) listOf("EFECTIVO") else enabled
}

// ¿Está habilitado el consumo interno? Sí cuando no hay métodos configurados o la
// lista incluye "internal".
fun isConsumoInternoEnabled(salesConfig: SalesConfig?): Boolean {
    val configuredMethods = salesConfig?.paymentMethods.orEmpty()
    // "internal" is matched exactly and separately from the key table in enabledPaymentKeys.
    return configuredMethods.isEmpty() || configuredMethods.contains("internal")
}

// ¿Debe emitirse boleta para este método de pago? Sin métodos boleteables
// configurados, siempre. Si no, el método se normaliza a su key canónico y se busca
// en la lista configurada.
fun boletaEmitePorPago(salesConfig: SalesConfig?, paymentMethod: String): Boolean {
    val boleta = salesConfig?.boletaPaymentMethods.orEmpty()
    // With no boleta list configured, every payment emits a boleta.
    if (boleta.isEmpty()) return true
    val key = paymentMethod.trim().uppercase().replace(Regex(""), "_").trim(*charArrayOf())
    // Sin método de pago reconocible se emite.
    if (key.isBlank()) return true
    // The rules are substring tests checked in order, and the first hit wins, so "CREDIT CARD"
    // becomes TARJETA and "CASH" becomes EFECTIVO.
    val canonical = when {
        key.contains("EFECT") || key.contains("CASH") -> "EFECTIVO"
        key.contains("TARJETA") || key.contains("DEBITO") || key.contains("CREDITO") || key.contains("CARD") -> "TARJETA"
        key.contains("TRANSFER") -> "TRANSFERENCIA"
        key.contains("AMIPASS") -> "AMIPASS"
        key.contains("EDEN") -> "EDENRED"
        key.contains("PLUXEE") -> "PLUXEE"
        key.contains("") -> ""
        key.contains("CONSUMO") || key.contains("INTERNO") || key.contains("INTERNAL") -> "CONSUMO_INTERNO"
        key.contains("PENDIENT") -> "PENDIENTE"
    else -> key
    }
    // The comparison ignores case, so a configured "tarjeta" matches a "card" payment. Entries
    // must be canonical keys: a configured "cash" never equals EFECTIVO.
    return boleta.any { it.equals(canonical, ignoreCase = true) }
}

// Etiqueta legible de un key de pago; los desconocidos se muestran tal cual.
fun paymentKeyLabel(key: String): String = when (key) {
    "EFECTIVO" -> "Efectivo"
    "TARJETA" -> "Tarjeta"
    "TRANSFERENCIA" -> "Transferencia"
    "" -> ""
    "AMIPASS" -> "Amipass"
    "EDENRED" -> "Edenred"
    "PLUXEE" -> "Pluxee"
    "CONSUMO_INTERNO" -> "Consumo interno"
    else -> key
}

// ¿Es un pago en efectivo? (abre la gaveta)
fun isCashPayment(paymentMethod: String): Boolean =
    paymentMethod.uppercase().let { it.contains("EFECT") || it.contains("CASH") }

// Envía UNA venta al endpoint real: POST {base}/platform/erp/sales/process.
// Fuera de 2xx lanza ApiException con el mensaje del servidor.
suspend fun createSaleInternal(baseUrl: String, accessToken: String, businessId: String = "", sale: SaleRequest): Map<String, Any?> {
    val url = "${normalizeApiBaseUrl(baseUrl)}/platform/erp/sales/process"
    val response = httpClient.post(url) {
        bearerAuth(accessToken)
        // The business header is sent only for a non-blank id. The default "" leaves it out.
        businessId.takeIf { it.isNotBlank() }?.let { header("x-teldarix-erp-business-id", it) }
        contentType(ContentType.Application.Json)
        // The sale is serialised by ContentNegotiation with apiJson, so fields at their defaults
        // are sent and null fields are left out.
        setBody(sale)
    }
    // The error body goes through extractErrorMessage, which uses the status the interceptor
    // recorded for this request.
    if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(response.body<String>()))
    // Devuelve la respuesta como mapa plano; vacío si no se puede leer.
    val jsonStr = response.body<String>()
    return try {
        // Plain Json is used here, not apiJson. A body that is not an object makes jsonObject
        // throw, and the result is then an empty map.
        val obj = Json.parseToJsonElement(jsonStr).jsonObject
        // Values pass through toPlainValue, so {"id":"s1","totalCents":11900} becomes id "s1" and
        // totalCents "11900", a string.
        obj.entries.associate { (k, v) -> k to v.toPlainValue() }
    } catch (e: Exception) {
        emptyMap()
    }
}

// Fachada de la API del ERP: cada miembro arma X/platform/erp/<recurso> con el token
// bearer y el negocio en x-teldarix-erp-business-id. Fuera de 2xx lanzan ApiException
// con el mensaje del servidor.
object ErpApi {
    /**
     * Same header name that createSaleInternal writes literally.
     */
    private const val BUSINESS_HEADER = "x-teldarix-erp-business-id"

    private suspend fun send(
        method: HttpMethod,
        baseUrl: String,
        path: String,
        accessToken: String?,
        businessId: String? = null,
        body: JsonElement? = null,
    ): String {
        // The path must start with "/" and may carry a query string, as lookupBarcode and
        // fetchAppUpdateInfo pass.
        val response = httpClient.request("${normalizeApiBaseUrl(baseUrl)}$path") {
            this.method = method
            // A null token sends no Authorization header, so the interceptor has no token to
            // refresh after a 401.
            accessToken?.let { bearerAuth(it) }
            // A null or blank business id leaves the header out.
            businessId?.takeIf { it.isNotBlank() }?.let { header(BUSINESS_HEADER, it) }
            if (body != null) {
                contentType(ContentType.Application.Json)
                // The element's JSON text is sent with an explicit JSON content type. Without a
                // body, no content type is set.
                setBody(body.toString())
            }
        }
        // The text is read before the status check so the error path has the body for
        // extractErrorMessage.
        val text = response.bodyAsText()
        // Any non-2xx status throws, so callers only ever receive bodies from successful
        // responses.
        if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(text))
        // The raw text is returned, and each caller decodes it into its own shape.
        return text
    }

    // La lista de un sobre {"<key>": [...]}; vacía si el cuerpo no la trae.
    private inline fun <reified T> listIn(raw: String, key: String): List<T> {
        // A body that is not an object, or has no such key, gives an empty list. Invalid JSON
        // still throws from parseToJsonElement.
        val array = (apiJson.parseToJsonElement(raw) as? JsonObject)?.get(key) ?: return emptyList()
        // A key with the wrong shape throws a serialization exception here, not ApiException.
        return apiJson.decodeFromJsonElement<List<T>>(array)
    }

    // ── Sesión ──

    suspend fun login(baseUrl: String, email: String, password: String): LoginResponse =
        decodeApiBody(
            send(
                HttpMethod.Post, baseUrl, "/auth/login", null,
                body = buildJsonObject { put("email", email.trim()); put("password", password) },
            ),
        )

    suspend fun requestPasswordReset(baseUrl: String, email: String) {
        // Only the status matters here: the response body is ignored, and a rejection arrives as
        // ApiException from send.
        send(HttpMethod.Post, baseUrl, "/auth/password-reset/request", null, body = buildJsonObject { put("email", email.trim()) })
    }

    suspend fun validateResetCode(baseUrl: String, email: String, code: String) {
        // The email and the code are trimmed before sending. An invalid code comes back as a
        // non-2xx status, which send throws as ApiException.
        send(
            HttpMethod.Post, baseUrl, "/auth/password-reset/validate", null,
            body = buildJsonObject { put("email", email.trim()); put("code", code.trim()) },
        )
    }

    suspend fun resetPasswordWithCode(baseUrl: String, email: String, code: String, newPassword: String) {
        // The email and the code are trimmed, but newPassword is sent exactly as typed.
        send(
            HttpMethod.Post, baseUrl, "/auth/password-reset/confirm", null,
            body = buildJsonObject { put("email", email.trim()); put("code", code.trim()); put("newPassword", newPassword) },
        )
    }

    /**
     * The list is read from the "businesses" envelope. The call sends no business header.
     */
    suspend fun fetchBusinesses(baseUrl: String, accessToken: String): List<ErpBusiness> =
        listIn(send(HttpMethod.Get, baseUrl, "/platform/erp/businesses", accessToken), "businesses")

    // Todo lo que la app necesita del negocio elegido (o del primero del usuario).
    suspend fun loadBootstrap(baseUrl: String, accessToken: String, login: LoginResponse, businessId: String?): ErpBootstrap {
        // The businesses are fetched first because their list is the last fallback for choosing
        // the business.
        val businesses = fetchBusinesses(baseUrl, accessToken)
        // The business is the explicit id, else the login user's business, else the first
        // business's stableId, else "". A blank result sends no business header.
        val biz = businessId ?: login.user.businessId ?: businesses.firstOrNull()?.stableId.orEmpty()
        // The arguments run one after another in the written order. Any failing request throws and
        // aborts the whole bootstrap, with no partial result. The overview uses the repairing
        // decoder.
        return ErpBootstrap(
            login = login,
            overview = decodeOverviewResponse(send(HttpMethod.Get, baseUrl, "/platform/erp/overview", accessToken, biz)),
            sites = listIn(send(HttpMethod.Get, baseUrl, "/platform/erp/sites", accessToken, biz), "sites"),
            orders = decodeApiBody(fetchOrdersBody(baseUrl, null, accessToken, biz)),
            team = decodeApiBody(send(HttpMethod.Get, baseUrl, "/platform/erp/team", accessToken, biz)),
            businesses = businesses,
            preparedProducts = listIn(fetchProducts(baseUrl, accessToken, biz), "products"),
            promotions = listIn(fetchPromotions(baseUrl, accessToken, biz), "promotions"),
            combos = listIn(getCombosBody(baseUrl, accessToken, biz), "combos"),
            reservations = listIn(fetchReservations(baseUrl, accessToken, biz), "reservations"),
        )
    }

    // Cifras del día para el widget, con las mismas reglas que saveWidgetData aplica
    // al bootstrap.
    suspend fun fetchOverview(baseUrl: String, accessToken: String, businessId: String): WidgetOverview? {
        // Same repairing decoder as the bootstrap, for the given business.
        val overview = decodeOverviewResponse(send(HttpMethod.Get, baseUrl, "/platform/erp/overview", accessToken, businessId))
        // Only PAID and FULFILLED sales count toward the totals and the list.
        val sales = overview.recentSales.filter { it.status == "PAID" || it.status == "FULFILLED" }
        // Products that are not ACTIVE are excluded from the count and from the critical check.
        val inventory = overview.inventorySnapshot.filter { it.status == "ACTIVE" }
        // The threshold is at least 1: with minimum 0, stock 1 is critical. With minimum 5, stock
        // 5 is critical and 5.5 is not.
        val critical = inventory.filter { it.stock <= it.minimumStock.coerceAtLeast(1.0) }
        // A set of salesperson ids, so repeated check-ins by one person count once.
        val checkedIn = overview.attendance.filter { it.status == "CHECKED_IN" }.map { it.salespersonId }.toSet()
        // The business name comes from the first linked site, null if there is none. workdayOpen
        // reflects whether activeWorkday is set. A blank customer name shows as "Cliente".
        return WidgetOverview(
            businessName = overview.linkedSites.firstOrNull()?.name,
            workdayOpen = overview.activeWorkday != null,
            todaySalesCents = sales.sumOf { it.totalCents },
            todaySalesCount = sales.size,
            totalProducts = inventory.size,
            lowStockCount = critical.size,
            activeEmployees = checkedIn.size,
            totalEmployees = overview.team.size,
            recentSales = sales.map { WidgetSale(it.customerName.ifBlank { "Cliente" }, it.totalCents, it.createdAt.orEmpty()) },
            criticalProducts = critical.map { WidgetInventoryItem(it.name, it.stock, it.unit) },
            employees = overview.team.map { WidgetEmployee(it.name, it.id in checkedIn) },
        )
    }

    // ── Negocio, vendedor y dispositivo ──

    suspend fun verifyBusinessAccessPin(baseUrl: String, token: String, businessId: String, pin: String): Boolean =
        validIn(send(HttpMethod.Post, baseUrl, "/platform/erp/businesses/$businessId/verify-access-pin", token, businessId, buildJsonObject { put("pin", pin) }))

    /**
     * No business header is sent, only the employee id in the path.
     */
    suspend fun verifySalespersonPin(baseUrl: String, token: String, employeeId: String, pin: String): Boolean =
        validIn(send(HttpMethod.Post, baseUrl, "/platform/erp/team/$employeeId/verify-pin", token, body = buildJsonObject { put("pin", pin) }))

    /**
     * True only when "valid" has the content "true", which covers both the boolean true and the
     * string "true". A missing field or a non-object body gives false, and invalid JSON throws.
     */
    private fun validIn(raw: String): Boolean =
        ((apiJson.parseToJsonElement(raw) as? JsonObject)?.get("valid") as? JsonPrimitive)?.contentOrNull == "true"

    // Registra (o retoma) la sesión de esta caja; devuelve su id.
    suspend fun registerDeviceSession(
        baseUrl: String, accessToken: String, businessId: String, deviceId: String, deviceName: String,
        cajaNombre: String, deviceType: String, platform: String,
    ): String {
        val body = buildJsonObject {
            put("deviceId", deviceId); put("deviceName", deviceName); put("cajaNombre", cajaNombre)
            put("deviceType", deviceType); put("platform", platform)
        }
        // Only the id of the decoded DeviceSessionInfo is returned.
        return decodeApiBody<DeviceSessionInfo>(send(HttpMethod.Post, baseUrl, "/platform/erp/devices/sessions", accessToken, businessId, body)).id
    }

    suspend fun heartbeatDeviceSession(
        baseUrl: String, accessToken: String, businessId: String, sessionId: String, syncQueueSize: Int,
        oldestPendingAgeMs: Long, offlineSinceMs: Long, recentErrorCount: Int, recentErrors: List<DroppedOpInfo>,
    ) {
        val body = buildJsonObject {
            put("syncQueueSize", syncQueueSize); put("oldestPendingAgeMs", oldestPendingAgeMs)
            put("offlineSinceMs", offlineSinceMs); put("recentErrorCount", recentErrorCount)
            // The error list is encoded with apiJson, so it follows the same rules for defaults
            // and nulls as other bodies. The response is ignored.
            put("recentErrors", apiJson.encodeToJsonElement(recentErrors))
        }
        send(HttpMethod.Post, baseUrl, "/platform/erp/devices/sessions/$sessionId/heartbeat", accessToken, businessId, body)
    }

    // ── Ventas ──

    // Estado de emisión del documento tributario de una venta; null si la venta no existe.
    suspend fun getSaleEmission(apiBaseUrl: String, accessToken: String, businessId: String, saleId: String): SaleEmission? =
        runCatching { send(HttpMethod.Get, apiBaseUrl, "/platform/erp/sales/$saleId/emission", accessToken, businessId) }
            .map { decodeApiBody<SaleEmission>(it) }
            .getOrElse { if (it.message.orEmpty().contains("HTTP 404")) null else throw it }

    // ── Pedidos ──

    // Crea el pedido (la mesa, si viene, lo ata a ella) por createOrderRequest.
    suspend fun createOrder(
        baseUrl: String, accessToken: String, businessId: String, customerName: String, phone: String,
        address: String, notes: String, paymentMethod: String, items: List<OrderItemRequest>, tableId: String? = null,
    ): OrderSummary = createOrderRequest(
        baseUrl, accessToken, businessId,
        buildJsonObject {
            put("customerName", customerName); put("customerPhone", phone); put("shippingAddress", address)
            // tableId is sent only when non-null, and a null tableId leaves the key out.
            put("notes", notes); put("paymentMethod", paymentMethod); tableId?.let { put("tableId", it) }
            // The items are encoded with apiJson, so fields at their defaults are sent and null
            // fields are left out.
            put("items", apiJson.encodeToJsonElement(items))
        },
    )

    /**
     * Builds a body with orderId and status and invokes ErpApiUpdateOrderStatus with it, without a
     * business id.
     */
    suspend fun updateOrderStatus(baseUrl: String, accessToken: String, orderId: String, status: String) =
        ErpApiUpdateOrderStatus(baseUrl, accessToken, buildJsonObject { put("orderId", orderId); put("status", status) })()

    // Estado de un pedido de delivery, informado al marketplace; devuelve el estado que queda.
    suspend fun updateMarketplaceOrderStatus(baseUrl: String, accessToken: String, orderId: String, status: String): String {
        // Sent without a business header, with the order id in the path.
        val raw = send(HttpMethod.Post, baseUrl, "/platform/erp/orders/$orderId/marketplace-status", accessToken, body = buildJsonObject { put("status", status) })
        // Returns the server's "status" when it is present, otherwise the status that was
        // requested.
        return ((apiJson.parseToJsonElement(raw) as? JsonObject)?.get("status") as? JsonPrimitive)?.contentOrNull ?: status
    }

    // Tiendas de Uber Eats conectadas al negocio.
    suspend fun getUberEatsStores(baseUrl: String, accessToken: String, businessId: String): List<UberEatsConnectedStore> =
        (apiJson.parseToJsonElement(send(HttpMethod.Get, baseUrl, "/platform/erp/integrations/uber-eats/stores", accessToken, businessId)) as? JsonObject)
            ?.get("stores")?.let { it as? JsonArray }.orEmpty().mapNotNull { it as? JsonObject }.map { store ->
                fun field(key: String) = (store[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
                // Entries that are not objects are dropped, and missing fields become "". A body
                // without "stores" gives an empty list.
                UberEatsConnectedStore(field("storeId"), field("name"), field("integrationStatus"))
            }

    suspend fun updateUberEatsStoreOperationalStatus(
        apiBaseUrl: String, accessToken: String, businessId: String, storeId: String, status: UberEatsRequestedStoreStatus,
    ) {
        // The enum constant's name is sent as the status text.
        send(
            HttpMethod.Post, apiBaseUrl, "/platform/erp/integrations/uber-eats/stores/$storeId/status", accessToken, businessId,
            buildJsonObject { put("status", status.name) },
        )
    }

    // ── Operaciones que la bandeja offline repite ──

    suspend fun openWorkday(baseUrl: String, accessToken: String, siteId: String?, openingCashCents: Long, businessId: String?): ErpOverviewResponse =
        decodeOverviewResponse(send(
            HttpMethod.Post, baseUrl, "/platform/erp/workday/open", accessToken, businessId,
            buildJsonObject { siteId?.let { put("linkedSiteId", it) }; put("openingCashCents", openingCashCents) },
        ))

    suspend fun closeWorkday(
        baseUrl: String, accessToken: String, sessionId: String, closingCashCents: Long, note: String, businessId: String?,
    ) {
        // Only the status matters here, and the response body is ignored.
        send(
            HttpMethod.Post, baseUrl, "/platform/erp/workday/close", accessToken, businessId,
            buildJsonObject { put("sessionId", sessionId); put("closingCashCents", closingCashCents); put("note", note) },
        )
    }

    suspend fun adjustInventory(
        baseUrl: String, accessToken: String, businessId: String, inventoryItemId: String, quantityDelta: Long,
        note: String, clientOpId: String = "",
    ) {
        // quantityDelta carries the sign of the change, and clientOpId is always sent, even at its
        // default.
        send(
            HttpMethod.Post, baseUrl, "/platform/erp/inventory/$inventoryItemId/adjust", accessToken, businessId,
            buildJsonObject { put("quantityDelta", quantityDelta); put("note", note); put("clientOpId", clientOpId) },
        )
    }

    // Las líneas llegan como mapas (source, refId, name, quantity, unitPriceCents...).
    suspend fun createSale(
        baseUrl: String, accessToken: String, businessId: String, documentType: String, customerName: String,
        customerRut: String = "", paymentMethod: String, salespersonName: String, taxRate: Double = 0.19,
        lines: List<Map<String, Any?>>, clientSaleId: String = "", saleCategory: String = "",
    ): Map<String, Any?> = createSaleInternal(
        baseUrl, accessToken, businessId,
        SaleRequest(
            linkedBusinessId = businessId, documentType = documentType, customerName = customerName,
            customerRut = customerRut, paymentMethod = paymentMethod, attendedBy = salespersonName, taxRate = taxRate,
            lines = lines.map { apiJson.decodeFromJsonElement<SaleLine>(it.toJsonElement()) }, clientSaleId = clientSaleId,
            saleCategory = saleCategory,
        ),
    )

    // ── Promociones ──

    suspend fun createPromotion(baseUrl: String, accessToken: String, businessId: String, request: JsonObject): PromotionSummary =
        createPromotionRequest(baseUrl, accessToken, businessId, request)

    /**
     * The qualified name reaches the package-level function this member shadows. That function
     * takes promotionId before the token.
     */
    suspend fun updatePromotion(baseUrl: String, accessToken: String, businessId: String, promotionId: String, request: JsonObject): PromotionSummary =
        cl.teldarix.erp.velnevex.updatePromotion(baseUrl, promotionId, accessToken, businessId, request)

    /**
     * Delegates with promotionId placed before the token, matching erpApiDeletePromotion's
     * parameter order.
     */
    suspend fun deletePromotion(baseUrl: String, accessToken: String, businessId: String, promotionId: String) =
        erpApiDeletePromotion(baseUrl, promotionId, accessToken, businessId)

    // ── Equipo y acceso ──

    suspend fun updateSalesperson(baseUrl: String, accessToken: String, salespersonId: String, name: String, email: String, role: String) {
        // PATCH without a business header. All three fields are always sent.
        send(HttpMethod.Patch, baseUrl, "/platform/erp/team/$salespersonId", accessToken, body = buildJsonObject { put("name", name); put("email", email); put("role", role) })
    }

    // Un PIN vacío quita el PIN del empleado.
    suspend fun setSalespersonPin(baseUrl: String, accessToken: String, salespersonId: String, pin: String) {
        send(HttpMethod.Post, baseUrl, "/platform/erp/team/$salespersonId/pin", accessToken, body = buildJsonObject { put("pin", pin) })
    }

    // Un valor vacío quita la biometría registrada del empleado.
    suspend fun updateSalespersonFingerprint(baseUrl: String, accessToken: String, salespersonId: String, fingerprint: String) {
        send(HttpMethod.Post, baseUrl, "/platform/erp/team/$salespersonId/fingerprint", accessToken, body = buildJsonObject { put("fingerprint", fingerprint) })
    }

    suspend fun updateBusiness(baseUrl: String, accessToken: String, businessId: String, patch: Map<String, String>) {
        // Every patch value goes out as a JSON string.
        send(HttpMethod.Patch, baseUrl, "/platform/erp/businesses/$businessId", accessToken, businessId, patch.toJsonElement())
    }

    // Movimiento de finanzas (p. ej. el ajuste de caja del cuadre); el monto va positivo y el signo en el tipo.
    suspend fun createFinanceEntry(
        baseUrl: String, accessToken: String, businessId: String, category: String, amount: Long, type: String,
        description: String, note: String,
    ): FinanceEntrySummary = createFinanceEntryRequest(
        normalizeApiBaseUrl(baseUrl), accessToken,
        buildJsonObject {
            // The base is normalised here, before createFinanceEntryRequest receives it. amount is
            // sent as amountCents.
            put("linkedBusinessId", businessId); put("category", category); put("amountCents", amount); put("type", type)
            // The description is sent under the key "title".
            put("title", description); put("note", note)
        },
    )

    // ── Asistencia: marca de entrada y salida en la jornada abierta; sin conexión queda en cola (null) ──

    suspend fun checkInEmployee(apiBaseUrl: String, accessToken: String, businessId: String, workdayId: String, employeeId: String): ErpOverviewResponse? {
        // The same body object goes to the online request and, when offline, to the queue.
        val body = buildJsonObject { put("workdaySessionId", workdayId); put("salespersonId", employeeId) }
        // CHECKED_IN is the mark stored locally if the request is queued.
        return attendanceMark(businessId, employeeId, "CHECKED_IN", "/platform/erp/workday/check-in", body) {
            checkInEmployeeRequest(apiBaseUrl, accessToken, businessId, body)
        }
    }

    /**
     * Unlike check-in, this mark needs the attendance id of the open entry.
     */
    suspend fun checkOutEmployee(
        apiBaseUrl: String, accessToken: String, businessId: String, attendanceId: String, employeeId: String, workdayId: String,
    ): ErpOverviewResponse? {
        val body = buildJsonObject { put("attendanceId", attendanceId); put("salespersonId", employeeId); put("workdaySessionId", workdayId) }
        // CHECKED_OUT is the mark stored locally if the request is queued.
        return attendanceMark(businessId, employeeId, "CHECKED_OUT", "/platform/erp/workday/check-out", body) {
            checkOutEmployeeRequest(apiBaseUrl, accessToken, businessId, body)
        }
    }

    private suspend fun attendanceMark(
        businessId: String, employeeId: String, mark: String, path: String, body: JsonObject, request: suspend () -> ErpOverviewResponse,
    ): ErpOverviewResponse? = try {
        // On success the fresh overview from the server is returned.
        request()
    } catch (e: Exception) {
        // Only failures accepted by isOfflineFailure are queued. Anything else, such as an
        // ApiException for a rejected request, is rethrown to the caller.
        if (!isOfflineFailure(e)) throw e
        // The queued entry keeps the same relative path and body text, in the form apiMutation
        // replays: method, path and raw JSON.
        enqueueApiMutation("POST", path, body.toString(), businessId, "Asistencia (offline)")
        // The employee's mark is stored in LocalAttendanceState when the request is queued.
        LocalAttendanceState.set(employeeId, mark)
        // null tells the caller that the mark was queued and no overview came back.
        null
    }

    // ── Combos ──

    private fun comboBody(name: String, description: String, comboType: String, priceCents: Long, items: JsonArray, isActive: Boolean) =
        buildJsonObject {
            // comboType is sent under the key "kind".
            put("name", name); put("description", description); put("kind", comboType); put("priceCents", priceCents)
            put("items", items); put("isActive", isActive)
        }

    /**
     * The qualified call reaches the package-level createCombo, which this member shadows.
     */
    suspend fun createCombo(
        apiBaseUrl: String, accessToken: String, businessId: String, name: String, description: String, comboType: String,
        priceCents: Long, items: JsonArray, isActive: Boolean,
    ): ComboSummary = cl.teldarix.erp.velnevex.createCombo(
        apiBaseUrl, accessToken, businessId, comboBody(name, description, comboType, priceCents, items, isActive),
    )

    /**
     * The package-level updateCombo takes comboId before the token.
     */
    suspend fun updateCombo(
        apiBaseUrl: String, accessToken: String, businessId: String, comboId: String, name: String, description: String,
        comboType: String, priceCents: Long, items: JsonArray, isActive: Boolean,
    ): ComboSummary = cl.teldarix.erp.velnevex.updateCombo(
        apiBaseUrl, comboId, accessToken, businessId, comboBody(name, description, comboType, priceCents, items, isActive),
    )

    /**
     * The package-level deleteCombo takes comboId before the token.
     */
    suspend fun deleteCombo(apiBaseUrl: String, accessToken: String, businessId: String, comboId: String) =
        cl.teldarix.erp.velnevex.deleteCombo(apiBaseUrl, comboId, accessToken, businessId)

    // ── Bodegas: cada cambio devuelve todas las bodegas ──

    suspend fun getWarehouses(baseUrl: String, accessToken: String, businessId: String): List<ErpWarehouse> =
        listIn(send(HttpMethod.Get, baseUrl, "/platform/erp/warehouses", accessToken, businessId), "warehouses")

    /**
     * Like every warehouse change, the response is read as the full "warehouses" list.
     */
    suspend fun createWarehouse(baseUrl: String, accessToken: String, businessId: String, name: String, code: String, address: String): List<ErpWarehouse> =
        listIn(
            send(HttpMethod.Post, baseUrl, "/platform/erp/warehouses", accessToken, businessId, buildJsonObject { put("name", name); put("code", code); put("address", address) }),
            "warehouses",
        )

    /**
     * PATCH sends all three fields together, and the full list comes back.
     */
    suspend fun updateWarehouse(
        baseUrl: String, accessToken: String, businessId: String, warehouseId: String, name: String, code: String, address: String,
    ): List<ErpWarehouse> = listIn(
        send(
            HttpMethod.Patch, baseUrl, "/platform/erp/warehouses/$warehouseId", accessToken, businessId,
            buildJsonObject { put("name", name); put("code", code); put("address", address) },
        ),
        "warehouses",
    )

    /**
     * The deleted warehouse is absent from the list that comes back.
     */
    suspend fun deleteWarehouse(baseUrl: String, accessToken: String, businessId: String, warehouseId: String): List<ErpWarehouse> =
        listIn(send(HttpMethod.Delete, baseUrl, "/platform/erp/warehouses/$warehouseId", accessToken, businessId), "warehouses")

    // ── Terminales de pago: la lista completa, en su orden de prioridad ──

    suspend fun getPaymentTerminals(baseUrl: String, accessToken: String, businessId: String): List<ErpPaymentTerminal> =
        decodeApiBody<ErpPaymentTerminalsEnvelope>(fetchPaymentTerminals(baseUrl, accessToken, businessId)).terminals

    /**
     * PUT sends the whole list in the given order and returns the saved "terminals" list.
     */
    suspend fun savePaymentTerminals(baseUrl: String, accessToken: String, businessId: String, terminals: List<ErpPaymentTerminal>): List<ErpPaymentTerminal> =
        listIn(
            send(
                HttpMethod.Put, baseUrl, "/platform/erp/payment-terminals", accessToken, businessId,
                buildJsonObject { put("terminals", apiJson.encodeToJsonElement(terminals)) },
            ),
            "terminals",
        )

    // Los terminales Point de la cuenta de Mercado Pago del token, filtrados por tienda y caja.
    suspend fun discoverMercadoPagoPointTerminals(
        apiBaseUrl: String, accessToken: String, businessId: String, mpAccessToken: String, storeId: String, posId: Int?,
    ): List<MercadoPagoPointTerminal> = decodeApiBody<MercadoPagoPointTerminalsEnvelope>(
        send(
            HttpMethod.Post, apiBaseUrl, "/platform/erp/payment-terminals/mercadopago/discover", accessToken, businessId,
            buildJsonObject { put("mpAccessToken", mpAccessToken); put("storeId", storeId); posId?.let { put("posId", it) } },
        ),
    ).terminals

    suspend fun updateMercadoPagoTerminalMode(
        apiBaseUrl: String, accessToken: String, businessId: String, mpAccessToken: String, terminalId: String, operatingMode: String,
    ) {
        // The Mercado Pago token travels in the body, next to the ERP bearer token.
        send(
            HttpMethod.Patch, apiBaseUrl, "/platform/erp/payment-terminals/mercadopago/terminals/$terminalId", accessToken, businessId,
            buildJsonObject { put("mpAccessToken", mpAccessToken); put("operatingMode", operatingMode) },
        )
    }

    // ── Mesas ──

    suspend fun updateTable(baseUrl: String, token: String, tableId: String, businessId: String, updates: Map<String, Any?>): TableSummary =
        decodeApiBody(send(HttpMethod.Patch, baseUrl, "/platform/erp/tables/$tableId", token, businessId, updates.toJsonElement()))

    /**
     * Position, size and chairs have defaults. Width, height and chairs stay unset unless passed.
     */
    suspend fun createTable(
        baseUrl: String, token: String, businessId: String, siteId: String?, name: String, capacity: Int,
        shape: String = "medium", positionX: Float = 24f, positionY: Float = 32f, width: Int? = null, height: Int? = null,
        seats: TableChairLayout? = null, zone: String = "",
    ): TableSummary {
        // A blank siteId becomes null. Because the map is converted by toJsonElement and sent as
        // text, null entries go out as explicit JSON nulls, e.g. "width":null, instead of being
        // omitted.
        val body = mapOf(
            "linkedSiteId" to siteId?.ifBlank { null }, "name" to name, "capacity" to capacity, "shape" to shape,
            "floorX" to positionX, "floorY" to positionY, "width" to width, "height" to height, "zone" to zone,
            "chairs" to seats?.let { mapOf("top" to it.top, "bottom" to it.bottom, "left" to it.left, "right" to it.right) },
        )
        // The body is decoded into the created TableSummary.
        return decodeApiBody(send(HttpMethod.Post, baseUrl, "/platform/erp/tables", token, businessId, body.toJsonElement()))
    }

    // ── Zonas del KDS: cada cambio devuelve todas las zonas ──

    suspend fun getKdsZones(baseUrl: String, accessToken: String, businessId: String): List<KdsZoneConfig> =
        listIn(send(HttpMethod.Get, baseUrl, "/platform/erp/kds/zones", accessToken, businessId), "zones")

    /**
     * The response is read as the full "zones" list.
     */
    suspend fun createKdsZone(baseUrl: String, accessToken: String, businessId: String, name: String, stationFilter: String): List<KdsZoneConfig> =
        listIn(
            send(HttpMethod.Post, baseUrl, "/platform/erp/kds/zones", accessToken, businessId, buildJsonObject { put("name", name); put("stationFilter", stationFilter) }),
            "zones",
        )

    /**
     * isActive is always sent, so every update also sets whether the zone is active.
     */
    suspend fun updateKdsZone(
        baseUrl: String, accessToken: String, businessId: String, zoneId: String, name: String, stationFilter: String, isActive: Boolean,
    ): List<KdsZoneConfig> = listIn(
        send(
            HttpMethod.Patch, baseUrl, "/platform/erp/kds/zones/$zoneId", accessToken, businessId,
            buildJsonObject { put("name", name); put("stationFilter", stationFilter); put("isActive", isActive) },
        ),
        "zones",
    )

    /**
     * The deleted zone is absent from the list that comes back.
     */
    suspend fun deleteKdsZone(baseUrl: String, accessToken: String, businessId: String, zoneId: String): List<KdsZoneConfig> =
        listIn(send(HttpMethod.Delete, baseUrl, "/platform/erp/kds/zones/$zoneId", accessToken, businessId), "zones")

    // ── Reservas ──

    suspend fun createReservation(
        baseUrl: String, accessToken: String, businessId: String, title: String, startsAt: String, endsAt: String,
        customerName: String, customerPhone: String, employeeId: String, employeeName: String, serviceType: String,
        notes: String, color: String, linkedTableId: String? = null,
    ): ErpReservationInfo? = cl.teldarix.erp.velnevex.createReservation(
        baseUrl, accessToken, businessId,
        buildJsonObject {
            // Start and end times are sent as the strings given.
            put("title", title); put("startsAt", startsAt); put("endsAt", endsAt); put("customerName", customerName)
            put("customerPhone", customerPhone); put("employeeId", employeeId); put("employeeName", employeeName)
            put("serviceType", serviceType); put("notes", notes); put("color", color)
            // linkedTableId is sent only when non-null, and a null leaves the key out.
            linkedTableId?.let { put("linkedTableId", it) }
        },
    )

    /**
     * Every changed value goes out as a JSON string. reservationId is passed before the token.
     */
    suspend fun updateReservation(baseUrl: String, accessToken: String, businessId: String, reservationId: String, changes: Map<String, String>): Boolean =
        cl.teldarix.erp.velnevex.updateReservation(baseUrl, reservationId, accessToken, businessId, JsonObject(changes.mapValues { JsonPrimitive(it.value) }))

    /**
     * reservationId is passed before the token.
     */
    suspend fun deleteReservation(baseUrl: String, accessToken: String, businessId: String, reservationId: String): Boolean =
        deleteReservationRequest(baseUrl, reservationId, accessToken, businessId)

    /**
     * The sale id is used in the path and is also part of the encoded request body.
     */
    suspend fun emitSaleDocument(baseUrl: String, accessToken: String, businessId: String, request: EmitSaleRequest): EmitSaleResult =
        decodeApiBody(
            send(HttpMethod.Post, baseUrl, "/platform/erp/sales/${request.saleId}/emit", accessToken, businessId, apiJson.encodeToJsonElement(request)),
        )

    suspend fun updateInventoryItem(
        baseUrl: String, accessToken: String, businessId: String, itemId: String, updates: Map<String, String>,
        packages: List<PackagePresentation>? = null,
    ) {
        val body = buildJsonObject {
            // Keys from updates are written first, and every value as a string.
            updates.forEach { (k, v) -> put(k, v) }
            // A non-null packages list replaces any "packages" entry in updates. A null list sends
            // no packages key.
            packages?.let { put("packages", packagePresentationsJson(it)) }
        }
        // The response body is ignored.
        send(HttpMethod.Patch, baseUrl, "/platform/erp/inventory/$itemId", accessToken, businessId, body)
    }

    suspend fun createInventoryItem(
        baseUrl: String, accessToken: String, businessId: String, name: String, barcode: String, sku: String,
        category: String, subcategory: String, brand: String, description: String, priceCents: Long, costCents: Long,
        wholesalePriceCents: Long, wholesaleMinQty: Int, stock: Double, minimumStock: Double, unit: String,
        inventoryKind: String, contentUnit: String, contentPerUnit: Double, unitsPerPack: Int, packsPerCase: Int,
        allowsLooseFraction: Boolean, weighted: Boolean, weightUnit: String, packages: List<PackagePresentation>,
        linkedInventoryItemId: String, linkedItemQuantity: Double, clientOpId: String = "",
    ): InventoryItemSummary {
        val body = buildJsonObject {
            put("name", name); put("barcode", barcode); put("sku", sku); put("category", category)
            put("subcategory", subcategory); put("brand", brand); put("description", description)
            put("priceCents", priceCents); put("costCents", costCents); put("wholesalePriceCents", wholesalePriceCents)
            put("wholesaleMinQty", wholesaleMinQty); put("stock", stock); put("minimumStock", minimumStock)
            put("unit", unit); put("inventoryKind", inventoryKind); put("contentUnit", contentUnit)
            put("contentPerUnit", contentPerUnit); put("unitsPerPack", unitsPerPack); put("packsPerCase", packsPerCase)
            // weighted is sent under the key "isWeighted".
            put("allowsLooseFraction", allowsLooseFraction); put("isWeighted", weighted); put("weightUnit", weightUnit)
            put("packages", packagePresentationsJson(packages))
            // The link id is sent only when non-blank, while linkedItemQuantity is always sent.
            if (linkedInventoryItemId.isNotBlank()) put("linkedInventoryItemId", linkedInventoryItemId)
            // clientOpId is always sent, even at its default.
            put("linkedItemQuantity", linkedItemQuantity); put("clientOpId", clientOpId)
        }
        // The body is decoded into the created InventoryItemSummary.
        return decodeApiBody(send(HttpMethod.Post, baseUrl, "/platform/erp/inventory", accessToken, businessId, body))
    }

    // Código de barras nuevo para un producto, distinto de los que ya se tienen a mano.
    suspend fun generateInventoryBarcode(baseUrl: String, accessToken: String, businessId: String, barcodes: List<String>): String {
        // The barcodes the caller already holds go in "exclude".
        val raw = send(
            HttpMethod.Post, baseUrl, "/platform/erp/inventory/barcodes/generate", accessToken, businessId,
            buildJsonObject { put("exclude", JsonArray(barcodes.map { JsonPrimitive(it) })) },
        )
        // A response without a "barcode" field gives "".
        return ((apiJson.parseToJsonElement(raw) as? JsonObject)?.get("barcode") as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    // El producto que el catálogo del ERP conoce por ese código; null si no lo conoce.
    suspend fun lookupBarcode(baseUrl: String, accessToken: String, businessId: String, barcode: String): InventoryItemSummary? {
        // The barcode is URL-encoded into the query, so characters such as spaces or "&" reach the
        // server intact.
        val raw = send(HttpMethod.Get, baseUrl, "/platform/erp/inventory/lookup?barcode=${barcode.encodeURLParameter()}", accessToken, businessId)
        // A response without "item" gives null. Otherwise "item" is decoded into an
        // InventoryItemSummary.
        return (apiJson.parseToJsonElement(raw) as? JsonObject)?.get("item")?.let { apiJson.decodeFromJsonElement<InventoryItemSummary>(it) }
    }

    /**
     * restaurantId is sent as the business header.
     */
    suspend fun saveCatalogItem(apiBaseUrl: String, accessToken: String, restaurantId: String, body: Map<String, String>) {
        send(HttpMethod.Post, apiBaseUrl, "/platform/erp/catalog/items", accessToken, restaurantId, body.toJsonElement())
    }

    // La última versión publicada de la app para esta plataforma y arquitectura (sin sesión).
    suspend fun fetchAppUpdateInfo(baseUrl: String, platform: String, arch: String): AppUpdateInfo =
        decodeApiBody(send(HttpMethod.Get, baseUrl, "/platform/app/update?platform=${platform.encodeURLParameter()}&arch=${arch.encodeURLParameter()}", null))

    // Open Food Facts, en la dirección configurada; null si no conoce el código.
    var openFoodFactsBaseUrl = "https://world.openfoodfacts.org"

    /**
     * This call bypasses send and the ERP base: a non-2xx status gives null instead of
     * ApiException. It sends no Authorization header, so a 401 is never refreshed.
     */
    suspend fun lookupOpenFoodFactsDirect(barcode: String): InventoryItemSummary? {
        // trimEnd('/') stops a configured trailing slash from producing "//api".
        val response = httpClient.get("${openFoodFactsBaseUrl.trimEnd('/')}/api/v2/product/${barcode.encodeURLParameter()}.json")
        // Any non-2xx response gives null without reading the body.
        if (response.status.value !in 200..299) return null
        // A body without a "product" object gives null.
        val product = (apiJson.parseToJsonElement(response.bodyAsText()) as? JsonObject)?.get("product") as? JsonObject ?: return null
        fun field(key: String) = (product[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // Only the first category is kept, e.g. "Beverages, Sodas" becomes "Beverages". Every
        // other summary field keeps its default.
        return InventoryItemSummary(name = field("product_name"), category = field("categories").substringBefore(',').trim(), imageUrl = field("image_url"))
    }

    // Sube la foto (data URI o URI local leída como data URI) y la asocia al producto.
    suspend fun uploadProductImage(
        baseUrl: String, accessToken: String, localPhotoUri: String, itemId: String? = null, barcode: String? = null,
        sku: String? = null, businessId: String? = null, name: String? = null, brand: String? = null,
        category: String? = null,
    ): UploadImageResult {
        // The image string is sent as given, and each optional field only when it is non-null.
        val body = buildJsonObject {
            put("image", localPhotoUri)
            itemId?.let { put("itemId", it) }; barcode?.let { put("barcode", it) }; sku?.let { put("sku", it) }
            name?.let { put("name", it) }; brand?.let { put("brand", it) }; category?.let { put("category", it) }
        }
        // A null businessId sends no business header.
        return decodeApiBody(send(HttpMethod.Post, baseUrl, "/platform/erp/inventory/images", accessToken, businessId, body))
    }

    // Repite una mutación guardada: método y ruta relativos a la base, cuerpo JSON crudo.
    suspend fun apiMutation(baseUrl: String, accessToken: String, businessId: String, method: String, path: String, body: String) {
        // The method name is parsed by HttpMethod.parse. A blank body sends no body and no content
        // type. A non-blank body must be valid JSON, or it throws before anything is sent.
        send(HttpMethod.parse(method), baseUrl, path, accessToken, businessId, body.takeIf { it.isNotBlank() }?.let { apiJson.parseToJsonElement(it) })
    }
}
