package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Tolerancia a la falta de conexion.
 *
 * Estrategia:
 *  - Las MUTACIONES que fallan por red (timeout, E-RED, sin conexion, 5xx del servidor)
 *    se ENCOLAN en la bandeja [OutboxStore] y se reportan como ÉXITO LOCAL.
 *  - Las LECTURAS caen a su ultimo resultado bueno guardado en [ReadCache] para poder
 *    operar sin sistema.
 *
 * Los errores que no son de red NO se encolan: se propagan para que el usuario los vea.
 */

internal val offlineJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true }

// ─── Deteccion de fallo de red ──────────────────────────────────────────────

/** True si la excepcion (o su causa) corresponde a un problema de conectividad,
 *  por lo que la operacion es candidata a encolarse. No incluye errores de negocio. */
internal fun isOfflineFailure(t: Throwable?): Boolean {
    // Walks the whole cause chain, so a network error wrapped in another exception still counts.
    // Matching is by simple class name and message substring, not by type. A null throwable
    // returns false.
    var cur: Throwable? = t
    while (cur != null) {
        // Anonymous classes have no simple name; orEmpty makes it "", so only the message is
        // checked for them.
        val name = cur::class.simpleName.orEmpty()
        val msg = cur.message.orEmpty()
        if (
            "Timeout" in name || "Connect" in name || "UnknownHost" in name ||
            "Socket" in name || "IOException" in name || "ServerMisbehaviour" in name ||
            "UnresolvedAddress" in name || "SSL" in name || "PKIX" in name ||
            "ClosedChannel" in name || "Unresolved" in name ||
            msg.contains("timed out", true) || msg.contains("timeout", true) ||
            msg.contains("connection", true) || msg.contains("conexión", true) ||
            msg.contains("unable to resolve", true) || msg.contains("failed to connect", true) ||
            msg.contains("Software caused connection abort", true) ||
            msg.contains("Network is unreachable", true) || msg.contains("Network is down", true) ||
            msg.contains("No route to host", true) || msg.contains("Connection reset", true) ||
            msg.contains("handshake", true) || msg.contains("ECONNREFUSED") ||
            msg.contains("ENETUNREACH") || msg.contains("EHOSTUNREACH") ||
            msg.contains("EAI_AGAIN") || msg.contains("[E-RED]") ||
            msg.contains("Error de red") ||
            // Errores de pasarela y de timeout del servidor
            msg.contains("Error HTTP 502") || msg.contains("Error HTTP 503") ||
            msg.contains("Error HTTP 504") || msg.contains("Error HTTP 408")
        ) return true
        cur = cur.cause
    }
    return false
}

// ─── Carrito mostrador persistido ───────────────────────────────────────────

/** Guarda el carrito de mostrador serializado bajo [key]; los errores se ignoran. */
fun saveWalkInCart(key: String, cart: WalkInCartPayload) {
    // Encoding or storage errors are swallowed, and the cart is then not saved.
    runCatching { SessionManager.saveMapViewState(key, offlineJson.encodeToString(cart)) }
}

/**
 * A blank stored value or a payload that fails to decode gives null.
 */
fun loadWalkInCart(key: String): WalkInCartPayload? = runCatching {
    val raw = SessionManager.getMapViewState(key)
    if (raw.isBlank()) null else offlineJson.decodeFromString<WalkInCartPayload>(raw)
}.getOrNull()

/**
 * Decodifica un arreglo JSON de objetos a mapas con valores planos (Boolean, Long, Double,
 * String, listas y mapas anidados). Devuelve una lista vacia si el JSON no es un arreglo.
 */
fun jsonToAnyList(json: String): List<Map<String, Any?>> {
    // Input that fails to parse, or is not an array, gives an empty list. Elements that are not
    // objects are dropped.
    val el = runCatching { offlineJson.parseToJsonElement(json) }.getOrNull() as? JsonArray
        ?: return emptyList()
    return el.mapNotNull { line -> (line as? JsonObject)?.mapValues { (_, v) -> jsonElementToAny(v) } }
}

/**
 * JSON null becomes null and quoted strings stay text, so "0012" keeps its zeros. Other primitives
 * are tried as Boolean, then Long, then Double. Long comes before Double, so 3 stays a Long and 3.5
 * becomes a Double.
 */
private fun jsonElementToAny(el: JsonElement): Any? = when (el) {
    JsonNull -> null
    is JsonPrimitive -> if (el.isString) el.content else el.booleanOrNull ?: el.longOrNull ?: el.doubleOrNull ?: el.content
    is JsonArray -> el.map { jsonElementToAny(it) }
    is JsonObject -> el.mapValues { (_, v) -> jsonElementToAny(v) }
    else -> ""
}

fun enqueueOfflineSale(
    businessId: String,
    documentType: String,
    boletaType: String,
    customerName: String,
    customerRut: String,
    paymentMethod: String,
    salespersonName: String,
    taxRate: Double,
    lines: List<Map<String, Any?>>,
    clientSaleId: String,
    emitIntent: Boolean,
    emitAmbiente: String,
    emitItems: List<EmitSaleItemPayload>,
    label: String,
): OutboxEntry {
    // Lines are stored as a JSON string inside the payload, not as a nested array.
    val linesJson = JsonArray(lines.map { anyToJsonElement(it) }).toString()
    val payload = OfflineSalePayload(
        businessId, documentType, boletaType, customerName, customerRut,
        paymentMethod, salespersonName, taxRate, linesJson, clientSaleId, emitItems,
    )
    // emitIntent and emitAmbiente go on the entry, not in the payload. The entry is returned so
    // the caller has its id.
    val entry = OutboxEntry(
        id = OutboxStore.newId(),
        type = "sale",
        businessId = businessId,
        label = label,
        payloadJson = offlineJson.encodeToString(payload),
        createdAt = System.currentTimeMillis(),
        emitIntent = emitIntent,
        emitAmbiente = emitAmbiente,
    )
    OutboxStore.enqueue(entry)
    // Each enqueue also marks the app offline, because it only runs after a network failure.
    ConnectivityMonitor.markOffline()
    return entry
}

/** Convierte un valor del mapa de lineas de venta a JsonElement. */
private fun anyToJsonElement(v: Any?): JsonElement = when (v) {
    // Float and any other Number are widened to Double. Map entries whose key is not a String are
    // dropped. Any other type is stored as its toString text.
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Int -> JsonPrimitive(v)
    is Long -> JsonPrimitive(v)
    is Double -> JsonPrimitive(v)
    is Float -> JsonPrimitive(v.toDouble())
    is Number -> JsonPrimitive(v.toDouble())
    is List<*> -> JsonArray(v.map { anyToJsonElement(it) })
    is Map<*, *> -> JsonObject(v.entries.filter { it.key is String }.associate { (k, value) -> (k as String) to anyToJsonElement(value) })
    else -> JsonPrimitive(v.toString())
}

// Jornada

/** Encola la apertura de jornada. */
fun enqueueWorkdayOpen(
    businessId: String,
    linkedSiteId: String?,
    openingCashCents: Long,
) {
    // The open payload sets only the linked site and opening cash. The close payload sets the
    // session, closing cash and note.
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "workday_open",
            businessId = businessId,
            label = "Apertura de jornada (offline)",
            payloadJson = offlineJson.encodeToString(
                OfflineWorkdayPayload(businessId, linkedSiteId = linkedSiteId, openingCashCents = openingCashCents),
            ),
            createdAt = System.currentTimeMillis(),
        ),
    )
    ConnectivityMonitor.markOffline()
}

fun enqueueWorkdayClose(
    businessId: String,
    sessionId: String,
    closingCashCents: Long,
    note: String,
) {
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "workday_close",
            businessId = businessId,
            label = "Cierre de jornada (offline)",
            payloadJson = offlineJson.encodeToString(
                OfflineWorkdayPayload(businessId, sessionId = sessionId, closingCashCents = closingCashCents, note = note),
            ),
            createdAt = System.currentTimeMillis(),
        ),
    )
    ConnectivityMonitor.markOffline()
}

// Inventario

fun enqueueInventoryEdit(
    businessId: String,
    itemId: String,
    updates: Map<String, String>,
    label: String,
) {
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "inventory_edit",
            businessId = businessId,
            label = label,
            payloadJson = offlineJson.encodeToString(
                OfflineInventoryEditPayload(businessId, itemId = itemId, updates = updates),
            ),
            createdAt = System.currentTimeMillis(),
        ),
    )
    ConnectivityMonitor.markOffline()
}

fun enqueueStockAdjust(
    businessId: String,
    itemId: String,
    quantityDelta: Long,
    note: String,
) {
    // The idempotency key is generated once and also used as the outbox entry id.
    val clientOpId = OutboxStore.newId()
    OutboxStore.enqueue(
        OutboxEntry(
            id = clientOpId,
            type = "stock_adjust",
            businessId = businessId,
            label = "Ajuste de stock (offline)",
            payloadJson = offlineJson.encodeToString(
                OfflineStockAdjustPayload(businessId, itemId = itemId, quantityDelta = quantityDelta, note = note, clientOpId = clientOpId),
            ),
            createdAt = System.currentTimeMillis(),
        ),
    )
    ConnectivityMonitor.markOffline()
}

// Inventario - Imagenes

/**
 * Guarda el data URI de una imagen en un archivo bajo el directorio de datos de la app.
 * Retorna la ruta absoluta para usar como imageFile, o "" si no se pudo guardar.
 */
fun saveOfflineImage(dataUri: String): String {
    return runCatching {
        val dir = SessionManager.appDataDir()
        // This return leaves saveOfflineImage itself, not only the lambda. A blank data directory
        // or a non-image data URI gives "".
        if (dir.isBlank() || !dataUri.startsWith("data:image/")) return ""
        // The random part ranges from 0 to 9998.
        val key = "img-${System.currentTimeMillis()}-${(Math.random() * 9999).toInt()}"
        val fileDir = File(dir, "offline-images")
        // The result of mkdirs is ignored. If the directory is still missing, writeText throws and
        // the function returns "".
        if (!fileDir.exists()) fileDir.mkdirs()
        val file = File(fileDir, "$key.datauri")
        file.writeText(dataUri)
        file.absolutePath
    }.getOrDefault("")
}

/**
 * Encola la subida diferida de la imagen de un producto.
 * [imageFile] debe ser output de [saveOfflineImage].
 */
fun enqueueImageUpload(
    businessId: String,
    imageFile: String,
    itemId: String = "",
    barcode: String = "",
    sku: String = "",
    name: String = "",
    brand: String = "",
    category: String = "",
) {
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "image_upload",
            businessId = businessId,
            label = "Imagen de producto (offline)",
            payloadJson = offlineJson.encodeToString(
                OfflineImagePayload(businessId, imageFile = imageFile, itemId = itemId, barcode = barcode, sku = sku, name = name, brand = brand, category = category),
            ),
            createdAt = System.currentTimeMillis(),
        ),
    )
    ConnectivityMonitor.markOffline()
}

// ─── Alta de producto diferida ──────────────────────────────────────────────

fun enqueueInventoryCreate(payload: OfflineCreateItemPayload) {
    // Stamp an idempotency key once if the payload has none.
    val withOp = if (payload.clientOpId.isBlank()) payload.copy(clientOpId = newClientOpId()) else payload
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "inventory_create",
            businessId = withOp.businessId,
            label = "Alta de ${withOp.name} (offline)",
            payloadJson = offlineJson.encodeToString(withOp),
            createdAt = System.currentTimeMillis(),
        ),
    )
    ConnectivityMonitor.markOffline()
}

/** Serializa la lista de presentaciones a JSON, para guardarla en el payload de un outbox entry. */
fun encodePackagesForOffline(packages: List<PackagePresentation>): String =
    runCatching { offlineJson.encodeToString<List<PackagePresentation>>(packages) }.getOrDefault("[]")

// ─── Fallback genérico de mutaciones ────────────────────────────────────────

/** Genera un id de operación del lado del cliente. */
fun newClientOpId(): String =
    "op-${System.currentTimeMillis()}-${(Math.random() * 999999).toInt()}"

fun enqueueApiMutation(method: String, path: String, bodyJson: String, businessId: String, label: String) {
    OutboxStore.enqueue(
        OutboxEntry(
            id = OutboxStore.newId(),
            type = "api_mutation",
            businessId = businessId,
            label = label,
            payloadJson = offlineJson.encodeToString(ApiMutationPayload(method, path, bodyJson, businessId)),
            createdAt = System.currentTimeMillis(),
        ),
    )
    ConnectivityMonitor.markOffline()
}

/**
 * Ejecuta [block]; si falla por red, encola [method]/[path]+[bodyJson] en la bandeja y
 * devuelve [fallback] como éxito local. Los errores de negocio se relanzan.
 */
suspend fun <T> offlineFallbackOrEnqueue(
    method: String,
    path: String,
    bodyJson: String,
    businessId: String,
    label: String,
    fallback: () -> T,
    block: suspend () -> T,
): T {
    return try {
        block()
    } catch (t: Throwable) {
        // Catching Throwable also catches coroutine timeouts. Their class names contain "Timeout",
        // so an expired timeout is queued like a network failure.
        if (isOfflineFailure(t)) {
            // If enqueueing throws here, that error reaches the caller and fallback is not called.
            enqueueApiMutation(method, path, bodyJson, businessId, label)
            fallback()
        } else {
            throw t
        }
    }
}

// ─── Lecturas con caché ─────────────────────────────────────────────────────

/** Hash SHA-256 en hexadecimal del texto recortado (UTF-8). */
fun sha256Hex(input: String): String = kotlin.run {
    // The input is trimmed first, so "  abc " and "abc" hash the same.
    val digest = MessageDigest.getInstance("SHA-256")
    // Masking with 0xff turns the signed byte into 0..255. Byte -1 gives "ff" and byte 10 gives
    // "0a", so the output is always 64 lowercase hex characters.
    digest.digest(input.trim().toByteArray()).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
}

/**
 * Lectura con caché de último-bueno-conocido. Intenta red; si resulta bien, guarda y
 * decodifica. Si falla por red, decodifica el caché. Si no hay caché, relanza el error.
 */
suspend fun <T> cachedRead(cacheKey: String, decode: (String) -> T, fetch: suspend () -> String): T {
    // The raw response is cached before decode runs, so it is stored even if decode then throws.
    return try {
        val raw = fetch()
        ReadCache.save(cacheKey, raw)
        decode(raw)
    } catch (t: Throwable) {
        if (!isOfflineFailure(t)) throw t
        // With no cached value, the original network error is rethrown.
        val cached = ReadCache.load(cacheKey) ?: throw t
        // If the cached text cannot be decoded, the original network error is rethrown, not the
        // decode error.
        runCatching { decode(cached) }.getOrElse { throw t }
    }
}

// ─── Banner de estado ───────────────────────────────────────────────────────

/**
 * Cartel superior que se muestra SOLO cuando no hay comunicacion con el servidor
 * (modo offline). No ocupa espacio cuando hay conexion. Muestra la ultima actualizacion
 * de datos y, si las hay, la cantidad de operaciones pendientes de sincronizar.
 */
@Composable
fun OfflineStatusBar() {
    // Returns nothing while online, so the bar takes no layout space.
    if (!ConnectivityMonitor.offlineMode) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFE65100))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            "Problemas con el servidor de sistema — funcionando en modo OFFLINE. Notificar esta caida al equipo de soporte.",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The pending count is shown only when it is above zero.
        Text(
            "Ultima actualizacion de datos: " + ConnectivityMonitor.lastSyncLabel() +
                (if (OutboxStore.pendingCount() > 0) " · ${OutboxStore.pendingCount()} operacion(es) pendiente(s) de sincronizar" else ""),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 10.sp,
        )
    }
}
