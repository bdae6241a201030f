// Stand-in for the ERP backend (the real server is not available): in-memory state seeded from seed.json, served with the JDK's com.sun.net.httpserver.
package erpserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private const val API_PREFIX = "/api/v1"
private const val BUSINESS_HEADER = "x-teldarix-erp-business-id"
private const val CONTENT_TYPE = "application/json; charset=utf-8"
private const val BAD_TOKEN = "Token inválido o expirado"
private const val BAD_CODE = "Código inválido o expirado."

/** A failed request: answered with [status] and `{"message", "statusCode"}`. */
class HttpError(val status: Int, message: String) : Exception(message)

/** What a handler answers: a status and a JSON body (nulls are dropped before sending), or raw [bytes] (a file). */
class Reply(val status: Int, val body: JsonElement, val bytes: ByteArray? = null)

fun ok(body: JsonElement) = Reply(200, body)

/** A user of the platform; the password is the plain seed value (this is a stand-in). */
class User(
    val id: String,
    val email: String,
    var password: String,
    val name: String,
    val role: String,
    val businessIds: List<String>,
)

/** A session token: an expired one is refused on API calls but may still be refreshed once. */
private class Session(val userId: String, var expired: Boolean = false)

/**
 * One business: [info] is the ErpBusiness record (server-side fields such as accessPin included),
 * [settings] the overview's single values (salesConfig, emissionTier...), and [data] one mutable
 * list of records per collection (sites, inventory, sales, orders, salespeople...).
 */
class BusinessState(
    var info: JsonObject,
    val settings: MutableMap<String, JsonElement>,
    val data: MutableMap<String, MutableList<JsonObject>>,
) {
    val id: String get() = info.str("id")

    fun list(collection: String): MutableList<JsonObject> = data.getOrPut(collection) { mutableListOf() }

    fun find(collection: String, id: String): JsonObject? = list(collection).firstOrNull { it.str("id") == id }

    /** Adds [record], giving it an id from [newId] when it has none; returns the stored record. */
    fun add(collection: String, record: JsonObject, newId: () -> String): JsonObject {
        val stored = if (record.str("id").isBlank()) record.with("id" to JsonPrimitive(newId())) else record
        list(collection).add(stored)
        return stored
    }

    /** Replaces the record with [id] by `change(old)`; null when there is no such record. */
    fun update(collection: String, id: String, change: (JsonObject) -> JsonObject): JsonObject? {
        val items = list(collection)
        val index = items.indexOfFirst { it.str("id") == id }
        if (index < 0) return null
        return change(items[index]).also { items[index] = it }
    }

    fun remove(collection: String, id: String): Boolean = list(collection).removeIf { it.str("id") == id }
}

/** Everything a route handler can use. The body is parsed on first use (a bad body is a 400). */
class Call(
    val method: String,
    val path: String,
    val groups: List<String>,
    val query: Map<String, String>,
    val headers: (String) -> String?,
    private val rawBody: String,
    val user: User?,
    private val selected: BusinessState?,
) {
    val body: JsonObject by lazy {
        if (rawBody.isBlank()) return@lazy JsonObject(emptyMap())
        val parsed = runCatching { Json.parseToJsonElement(rawBody) }.getOrNull()
        parsed as? JsonObject ?: throw HttpError(400, "El cuerpo de la solicitud no es un JSON válido")
    }

    val business: BusinessState get() = selected ?: throw HttpError(404, "Negocio no encontrado")

    fun bodyStr(key: String): String = body.str(key).trim()
}

private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Reply) {
    // The app's update check, package download and crash reports go without a session.
    val needsAuth = pattern.pattern.startsWith("/platform/") && !pattern.pattern.startsWith("/platform/app/")
}

class ErpServer(seed: File, port: Int = 0) {
    private val lock = Any()
    private val random = SecureRandom()
    private val idCounter = AtomicLong(1000)
    private val users = mutableListOf<User>()
    private val businesses = linkedMapOf<String, BusinessState>()
    private val sessions = mutableMapOf<String, Session>()
    private val resetCodes = mutableMapOf<String, String>()
    private val mailboxes = mutableMapOf<String, String>()
    private val routes = mutableListOf<Route>()
    private val offProducts = mutableListOf<JsonObject>()
    private val mercadoPagoAccounts = mutableMapOf<String, MutableList<JsonObject>>()
    private val appReleases = mutableListOf<JsonObject>()
    private val clientErrors = mutableListOf<JsonObject>()
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        loadSeed(Json.parseToJsonElement(seed.readText()).jsonObject)
        registerRoutes()
        server.executor = executor
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): ErpServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The last password-reset code sent to [email] (what its mailbox shows), or null. */
    fun mailbox(email: String): String? = synchronized(lock) { mailboxes[email.trim().lowercase()] }

    /** Every current access token now gets 401 on API calls, but /auth/refresh still takes it once. */
    fun expireAccessTokens() = synchronized(lock) { sessions.values.forEach { it.expired = true } }

    /** Every token is rejected everywhere, /auth/refresh included. */
    fun revokeSessions() = synchronized(lock) { sessions.clear() }

    /** The records of [collection] in business [businessId], as stored now (for tests and inspection). */
    fun records(businessId: String, collection: String): List<JsonObject> =
        synchronized(lock) { businesses[businessId]?.list(collection)?.toList().orEmpty() }

    /** The crash reports the app has sent, oldest first. */
    fun clientErrors(): List<JsonObject> = synchronized(lock) { clientErrors.toList() }

    /** False makes the server unreachable (connections dropped unanswered) while keeping its state. */
    @Volatile var online: Boolean = true

    /** A fresh record id such as "sale-1001". */
    fun newId(prefix: String): String = "$prefix-${idCounter.incrementAndGet()}"

    // ---- Seed ----

    private fun loadSeed(root: JsonObject) {
        root["users"]?.jsonArray?.forEach { element ->
            val u = element.jsonObject
            users += User(
                id = u.str("id"),
                email = u.str("email"),
                password = u.str("password"),
                name = u.str("name"),
                role = u.str("role").ifBlank { "EMPLOYEE" },
                businessIds = u["businessIds"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
            )
        }
        root["offProducts"]?.jsonArray?.forEach { offProducts += it.jsonObject }
        root["appReleases"]?.jsonArray?.forEach { appReleases += it.jsonObject }
        root["mercadoPagoAccounts"]?.jsonArray?.forEach { element ->
            val account = element.jsonObject
            mercadoPagoAccounts[account.str("accessToken")] = account["terminals"]?.jsonArray?.map { it.jsonObject }.orEmpty().toMutableList()
        }
        root["businesses"]?.jsonArray?.forEach { element ->
            val b = element.jsonObject
            val data = b["data"]?.jsonObject.orEmpty()
                .mapValues { (_, list) -> list.jsonArray.map { it.jsonObject }.toMutableList() }
            val state = BusinessState(
                info = JsonObject(b - "data" - "settings"),
                settings = b["settings"]?.jsonObject.orEmpty().toMutableMap(),
                data = data.toMutableMap(),
            )
            businesses[state.id] = state
        }
    }

    // ---- Routes ----

    /** Registers [handler] for [method] on [path], a regex relative to /api/v1 (groups go to Call.groups). */
    private fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes += Route(method, Regex(path), handler)
    }

    private fun registerRoutes() {
        route("POST", "/auth/login") { call -> login(call) }
        route("POST", "/auth/refresh") { call -> refresh(call) }
        route("POST", "/auth/password-reset/request") { call -> requestReset(call) }
        route("POST", "/auth/password-reset/validate") { call ->
            checkResetCode(call)
            ok(buildJsonObject { put("valid", true) })
        }
        route("POST", "/auth/password-reset/confirm") { call -> confirmReset(call) }

        route("GET", "/platform/erp/businesses") { call ->
            val list = call.user!!.businessIds.mapNotNull { businesses[it] }.map { publicBusiness(it) }
            ok(obj("businesses" to JsonArray(list)))
        }
        route("GET", "/platform/erp/overview") { call -> ok(overview(call.business)) }
        route("GET", "/platform/erp/sites") { call -> ok(obj("sites" to JsonArray(call.business.list("sites")))) }
        route("GET", "/platform/erp/orders") { call -> orders(call) }
        route("GET", "/platform/erp/team") { call ->
            val biz = call.business
            ok(obj("salespeople" to team(biz), "financeEntries" to JsonArray(biz.list("financeEntries"))))
        }
        route("POST", "/platform/erp/businesses/([^/]+)/verify-access-pin") { call ->
            val biz = businesses[call.groups[0]]?.takeIf { it.id in call.user!!.businessIds }
                ?: throw HttpError(404, "Negocio no encontrado")
            ok(obj("valid" to JsonPrimitive(biz.info.str("accessPin") == call.bodyStr("pin"))))
        }
        route("POST", "/platform/erp/team/([^/]+)/verify-pin") { call ->
            // The employee is looked up in every business of the user: the app sends no business here.
            val person = call.user!!.businessIds.firstNotNullOfOrNull { businesses[it]?.find("salespeople", call.groups[0]) }
                ?: throw HttpError(404, "Empleado no encontrado")
            ok(obj("valid" to JsonPrimitive(person.str("pin").isNotBlank() && person.str("pin") == call.bodyStr("pin"))))
        }
        route("POST", "/platform/erp/devices/sessions") { call ->
            val biz = call.business
            val deviceId = call.bodyStr("deviceId")
            if (deviceId.isBlank()) throw HttpError(400, "Falta el identificador del dispositivo")
            // One session per device and business: registering again reuses it.
            val existing = biz.list("deviceSessions").firstOrNull { it.str("deviceId") == deviceId }
            val fields = obj(
                "deviceId" to JsonPrimitive(deviceId),
                "deviceName" to JsonPrimitive(call.bodyStr("deviceName")),
                "displayName" to JsonPrimitive(call.bodyStr("cajaNombre").ifBlank { call.bodyStr("deviceName") }),
                "deviceType" to JsonPrimitive(call.bodyStr("deviceType").ifBlank { "UNKNOWN" }),
                "platform" to JsonPrimitive(call.bodyStr("platform")),
                "isOnline" to JsonPrimitive(true),
                "lastSeenAt" to JsonPrimitive(nowIso()),
            )
            val stored = existing?.let { old -> biz.update("deviceSessions", old.str("id")) { JsonObject(it + fields) } }
                ?: biz.add("deviceSessions", fields) { newId("dev") }
            ok(stored)
        }
        route("POST", "/platform/erp/devices/sessions/([^/]+)/heartbeat") { call ->
            val beat = JsonObject(call.body + ("at" to JsonPrimitive(nowIso())))
            val stored = call.business.update("deviceSessions", call.groups[0]) { session ->
                val beats = (session["heartbeats"] as? JsonArray).orEmpty() + beat
                session.with("heartbeats" to JsonArray(beats), "lastSeenAt" to JsonPrimitive(nowIso()), "isOnline" to JsonPrimitive(true))
            } ?: throw HttpError(404, "Sesión de dispositivo no encontrada")
            ok(stored)
        }
        route("POST", "/platform/erp/orders") { call ->
            val items = call.body["items"] as? JsonArray
            if (items.isNullOrEmpty()) throw HttpError(400, "El pedido no tiene productos")
            val total = items.sumOf { it.jsonObject.long("totalPriceCents") }
            val order = JsonObject(
                call.body - "id" + obj(
                    "status" to JsonPrimitive(call.bodyStr("status").ifBlank { "PENDING" }),
                    "source" to JsonPrimitive(call.bodyStr("source").ifBlank { "pos" }),
                    "totalCents" to JsonPrimitive(total),
                    "createdAt" to JsonPrimitive(nowIso()),
                ),
            )
            ok(call.business.add("orders", order) { newId("ord") })
        }
        // Status of an order; the app sends no business here, so it is looked up in all of the user's.
        route("PATCH", "/platform/orders/status") { call ->
            val orderId = call.bodyStr("orderId")
            val status = call.bodyStr("status")
            if (status !in ORDER_STATUSES) throw HttpError(400, "Estado de pedido inválido")
            // A sale is voided the same way, by its id.
            val owner = call.user!!.businessIds.mapNotNull { businesses[it] }.firstNotNullOfOrNull { biz ->
                listOf("orders", "sales").firstOrNull { biz.find(it, orderId) != null }?.let { biz to it }
            } ?: throw HttpError(404, "Pedido no encontrado")
            ok(owner.first.update(owner.second, orderId) { it.with("status" to JsonPrimitive(status)) }!!)
        }
        // A delivery order's status as the marketplace takes it: a closed order cannot move on.
        route("POST", "/platform/erp/orders/([^/]+)/marketplace-status") { call ->
            val biz = call.user!!.businessIds.mapNotNull { businesses[it] }.firstOrNull { it.find("orders", call.groups[0]) != null }
                ?: throw HttpError(404, "Pedido no encontrado")
            val order = biz.find("orders", call.groups[0])!!
            val next = if (order.str("status") == "CANCELLED") "CANCELLED" else call.bodyStr("status")
            if (next !in ORDER_STATUSES) throw HttpError(400, "Estado de pedido inválido")
            ok(biz.update("orders", order.str("id")) { it.with("status" to JsonPrimitive(next)) }!!)
        }
        // A sale from the register: its total is computed from the lines, inventory lines take stock out.
        // The same clientSaleId sent again (an offline sale replayed) gives back the first sale.
        route("POST", "/platform/erp/sales/process") { call ->
            val biz = call.business
            val clientSaleId = call.bodyStr("clientSaleId")
            biz.list("sales").firstOrNull { clientSaleId.isNotBlank() && it.str("clientSaleId") == clientSaleId }?.let { return@route ok(it) }
            val lines = (call.body["lines"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
            if (lines.isEmpty()) throw HttpError(400, "La venta no tiene productos")
            val items = lines.map { line ->
                val quantity = line.double("quantity").takeIf { "quantity" in line } ?: 1.0
                val lineTotal = line.long("lineTotalCents").takeIf { "lineTotalCents" in line }
                    ?: Math.round(line.long("unitPriceCents") * quantity)
                if (line.str("source") == "inventory") {
                    biz.update("inventory", line.str("refId")) { it.with("stock" to JsonPrimitive(it.double("stock") - quantity)) }
                }
                obj(
                    "name" to JsonPrimitive(line.str("name")), "productName" to JsonPrimitive(line.str("name")),
                    "inventoryItemId" to JsonPrimitive(line.str("refId")).takeIf { line.str("source") == "inventory" },
                    "quantity" to JsonPrimitive(quantity), "unitPriceCents" to JsonPrimitive(line.long("unitPriceCents")),
                    "totalCents" to JsonPrimitive(lineTotal), "totalPriceCents" to JsonPrimitive(lineTotal),
                )
            }
            val total = items.sumOf { it.long("totalCents") }
            val taxRate = call.body.double("taxRate").takeIf { "taxRate" in call.body } ?: 0.19
            val sale = obj(
                "siteName" to JsonPrimitive(biz.list("sites").firstOrNull()?.str("name").orEmpty()),
                "customerName" to JsonPrimitive(call.bodyStr("customerName").ifBlank { "Cliente" }),
                "customerRut" to JsonPrimitive(call.bodyStr("customerRut")),
                "status" to JsonPrimitive("PAID"), "source" to JsonPrimitive("pos"), "channel" to JsonPrimitive("local"),
                "paymentMethod" to JsonPrimitive(call.bodyStr("paymentMethod")),
                "attendedBy" to JsonPrimitive(call.bodyStr("attendedBy")),
                "saleCategory" to JsonPrimitive(call.bodyStr("saleCategory")),
                "documentType" to JsonPrimitive(call.bodyStr("documentType").lowercase()),
                "clientSaleId" to JsonPrimitive(clientSaleId),
                "itemCount" to JsonPrimitive(items.size), "totalCents" to JsonPrimitive(total),
                "subtotalCents" to JsonPrimitive(Math.round(total / (1 + taxRate))),
                "createdAt" to JsonPrimitive(nowIso()), "items" to JsonArray(items),
            )
            ok(biz.add("sales", sale) { newId("sale") })
        }
        // Emitting a sale's tax document takes the business's next folio; a business that emits none is refused.
        route("POST", "/platform/erp/sales/([^/]+)/emit") { call ->
            val biz = call.business
            val sale = biz.find("sales", call.groups[0]) ?: throw HttpError(404, "Venta no encontrada")
            val tier = (biz.settings["emissionTier"] as? JsonPrimitive)?.contentOrNull.orEmpty()
            if (tier.isBlank() || tier == "none") {
                return@route ok(obj("ok" to JsonPrimitive(false), "message" to JsonPrimitive("El negocio no emite documentos tributarios")))
            }
            val folio = sale.long("folio").takeIf { it > 0 } ?: (biz.list("sales").maxOf { it.long("folio") } + 1)
            val factura = call.bodyStr("documentType").equals("FACTURA", ignoreCase = true)
            biz.update("sales", sale.str("id")) { it.with("folio" to JsonPrimitive(folio), "tipoDte" to JsonPrimitive(if (factura) 33 else 39)) }
            ok(
                obj(
                    "ok" to JsonPrimitive(true), "folio" to JsonPrimitive(folio), "tipoDte" to JsonPrimitive(if (factura) 33 else 39),
                    "trackId" to JsonPrimitive("T-${sale.str("id")}-$folio"), "rutEmisor" to JsonPrimitive(biz.info.str("taxId")),
                    "ambiente" to JsonPrimitive(call.bodyStr("ambiente")), "pdf417" to JsonPrimitive(""),
                    "message" to JsonPrimitive("Documento emitido"),
                ),
            )
        }
        // The tax document of a sale: a sale with a folio was emitted under the business's RUT.
        route("GET", "/platform/erp/sales/([^/]+)/emission") { call ->
            val sale = call.business.find("sales", call.groups[0]) ?: throw HttpError(404, "Venta no encontrada")
            val folio = sale.long("folio")
            val env = (call.business.settings["siiEnvironment"] as? JsonPrimitive)?.contentOrNull ?: "CERT"
            ok(
                obj(
                    "emitted" to JsonPrimitive(folio > 0),
                    "dteFolio" to JsonPrimitive(folio),
                    "tipoDte" to JsonPrimitive(if (folio > 0) sale.long("tipoDte").takeIf { it > 0 } ?: 39 else 0),
                    "rutEmisor" to JsonPrimitive(call.business.info.str("taxId")),
                    "ambiente" to JsonPrimitive(if (env == "PROD") "produccion" else "certificacion"),
                    "pdf417" to JsonPrimitive(""),
                ),
            )
        }
        route("POST", "/platform/erp/inventory/([^/]+)/adjust") { call ->
            val delta = call.body.double("quantityDelta")
            val stored = call.business.update("inventory", call.groups[0]) { item ->
                item.with("stock" to JsonPrimitive(item.double("stock") + delta))
            } ?: throw HttpError(404, "Producto no encontrado")
            ok(stored)
        }
        // A new inventory item; the same clientOpId sent again (a queued create replayed) gives back the first one.
        route("POST", "/platform/erp/inventory") { call ->
            val biz = call.business
            if (call.bodyStr("name").isBlank()) throw HttpError(400, "Producto sin nombre")
            val opId = call.bodyStr("clientOpId")
            biz.list("inventory").firstOrNull { opId.isNotBlank() && it.str("clientOpId") == opId }?.let { return@route ok(it) }
            val site = biz.list("sites").firstOrNull()
            val fields = obj("status" to JsonPrimitive("ACTIVE"), "linkedSiteId" to site?.get("id"), "siteName" to site?.get("name"))
            ok(biz.add("inventory", JsonObject(fields + (call.body - "id"))) { newId("inv") })
        }
        // A bulk scan: known items take the scanned quantity into stock, new ones are created with it.
        route("POST", "/platform/erp/inventory/bulk-upsert") { call ->
            val biz = call.business
            val items = (call.body["items"] as? JsonArray).orEmpty().map { it.jsonObject }
            if (items.isEmpty()) throw HttpError(400, "La carga no tiene productos")
            items.forEach { scanned ->
                val qty = scanned.double("quantity")
                biz.update("inventory", scanned.str("inventoryItemId")) { it.with("stock" to JsonPrimitive(it.double("stock") + qty)) }
                    ?: biz.add("inventory", JsonObject(scanned - "inventoryItemId" - "status" - "expanded" + obj("stock" to JsonPrimitive(qty), "status" to JsonPrimitive("ACTIVE")))) { newId("inv") }
            }
            ok(obj("upserted" to JsonPrimitive(items.size)))
        }
        // A product photo (a data URI): kept under a file name, which the item then points at.
        route("POST", "/platform/erp/inventory/images") { call ->
            val image = call.bodyStr("image")
            if (!image.startsWith("data:image/")) throw HttpError(400, "La imagen no es válida")
            val fileName = "${call.bodyStr("itemId").ifBlank { newId("img") }}.${image.substringAfter("data:image/").substringBefore(';')}"
            call.business.add("images", obj("fileName" to JsonPrimitive(fileName), "data" to JsonPrimitive(image))) { newId("img") }
            call.business.update("inventory", call.bodyStr("itemId")) { it.with("localImagePath" to JsonPrimitive(fileName)) }
            ok(obj("success" to JsonPrimitive(true), "localImagePath" to JsonPrimitive(fileName), "fileName" to JsonPrimitive(fileName), "message" to JsonPrimitive("Imagen guardada")))
        }
        // A barcode no item, catalog entry or excluded code uses: "200" and a running number.
        route("POST", "/platform/erp/inventory/barcodes/generate") { call ->
            val taken = (call.business.list("inventory") + call.business.list("catalog")).map { it.str("barcode") }.toSet() +
                (call.body["exclude"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            val code = generateSequence(1) { it + 1 }.map { "200%010d".format(it) }.first { it !in taken }
            ok(obj("barcode" to JsonPrimitive(code)))
        }
        route("GET", "/platform/erp/inventory/lookup") { call ->
            val code = call.query["barcode"].orEmpty()
            val found = (call.business.list("inventory") + call.business.list("catalog")).firstOrNull { code.isNotBlank() && it.str("barcode") == code }
            ok(obj("item" to found))
        }
        route("POST", "/platform/erp/catalog/items") { call ->
            if (call.bodyStr("barcode").isBlank()) throw HttpError(400, "Falta el código de barras")
            ok(call.business.add("catalog", call.body) { newId("cat") })
        }
        // The newest release of the platform asked for, its package's URL and sha256 computed from the stored bytes.
        route("GET", "/platform/app/update") { call ->
            val releases = appReleases.filter { it.str("platform") == call.query["platform"].orEmpty().ifBlank { "android" } }
                .sortedByDescending { it.long("versionCode") }
            val latest = releases.firstOrNull() ?: throw HttpError(404, "No hay versiones publicadas")
            val bytes = Base64.getDecoder().decode(latest.str("packageBase64"))
            val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            ok(obj(
                "latestVersionCode" to JsonPrimitive(latest.long("versionCode")),
                "latestVersionName" to JsonPrimitive(latest.str("versionName")),
                "minVersionCode" to JsonPrimitive(latest.long("minVersionCode")),
                "releasedAt" to JsonPrimitive(latest.str("releasedAt")),
                "packageUrl" to JsonPrimitive("http://${call.headers("Host")}$API_PREFIX/platform/app/packages/${latest.str("id")}.apk"),
                "sha256" to JsonPrimitive(sha256),
                "changelog" to JsonArray(releases.map { r ->
                    obj("version" to JsonPrimitive(r.str("versionName")), "date" to JsonPrimitive(r.str("releasedAt")), "notes" to r["notes"])
                }),
            ))
        }
        route("GET", "/platform/app/packages/([^/]+)\\.apk") { call ->
            val release = appReleases.firstOrNull { it.str("id") == call.groups[0] } ?: throw HttpError(404, "Paquete no encontrado")
            Reply(200, JsonNull, Base64.getDecoder().decode(release.str("packageBase64")))
        }
        route("POST", "/platform/app/client-error") { call ->
            clientErrors += call.body.with("receivedAt" to JsonPrimitive(nowIso()))
            ok(obj("received" to JsonPrimitive(true)))
        }
        // Open Food Facts as the app asks it, answered from the seed's own products (no auth, like the real one).
        route("GET", "/off/api/v2/product/([^/]+)\\.json") { call ->
            val product = offProducts.firstOrNull { it.str("code") == call.groups[0] } ?: throw HttpError(404, "product not found")
            // Only status 1 and the seed product are sent back, without the code and
            // status_verbose members that Open Food Facts v2 also returns. The route sits under
            // /api/v1/off on this server, not at the service's own /api/v2 path. An unknown
            // barcode gets this server's {"message", "statusCode"} 404 body, not the status 0
            // answer Open Food Facts gives for a product it does not have.
            ok(obj("status" to JsonPrimitive(1), "product" to product))
        }
        // An inventory item's edit, sent as text: numbers and flags are stored typed. A pack edited with
        // syncLinkedStock passes its new stock on to the base item (times the base units in a pack).
        route("PATCH", "/platform/erp/inventory/([^/]+)") { call ->
            val typed = JsonObject(call.body.mapValues { (key, value) ->
                val text = (value as? JsonPrimitive)?.contentOrNull
                when {
                    text == null -> value
                    key in INVENTORY_NUMBERS -> text.toDoubleOrNull()?.let { if (key.endsWith("Cents")) JsonPrimitive(it.toLong()) else JsonPrimitive(it) } ?: value
                    key in INVENTORY_FLAGS -> JsonPrimitive(text.toBoolean())
                    else -> value
                }
            } - "syncLinkedStock")
            val stored = call.business.update("inventory", call.groups[0]) { JsonObject(it + typed) } ?: throw HttpError(404, "Producto no encontrado")
            val baseId = stored.str("linkedInventoryItemId")
            if (call.bodyStr("syncLinkedStock") == "true" && baseId.isNotBlank()) {
                val perPack = stored.double("linkedItemQuantity").takeIf { it > 0 } ?: 1.0
                call.business.update("inventory", baseId) { it.with("stock" to JsonPrimitive(stored.double("stock") * perPack)) }
            }
            ok(stored)
        }
        route("GET", "/platform/erp/integrations/uber-eats/stores") { call ->
            ok(obj("stores" to JsonArray(call.business.list("uberEatsStores"))))
        }
        // Opening or closing a store as Uber Eats would: only ONLINE and OFFLINE can be asked for.
        route("POST", "/platform/erp/integrations/uber-eats/stores/([^/]+)/status") { call ->
            val status = call.bodyStr("status")
            if (status !in setOf("ONLINE", "OFFLINE")) throw HttpError(400, "Estado de tienda inválido")
            ok(call.business.update("uberEatsStores", call.groups[0]) { it.with("status" to JsonPrimitive(status)) }
                ?: throw HttpError(404, "Tienda no encontrada"))
        }
        // Tables of the floor map: created, changed field by field, closed (free again); the floor layout.
        route("POST", "/platform/erp/tables") { call ->
            if (call.bodyStr("name").isBlank()) throw HttpError(400, "La mesa necesita un nombre")
            ok(call.business.add("tables", JsonObject(obj("status" to JsonPrimitive("AVAILABLE")) + (call.body - "id"))) { newId("tbl") })
        }
        route("POST", "/platform/erp/tables/floor-config") { call ->
            call.business.settings["floorConfig"] = call.body
            ok(call.body)
        }
        route("PATCH", "/platform/erp/tables/([^/]+)") { call ->
            if ("status" in call.body && call.bodyStr("status") !in TABLE_STATUSES) throw HttpError(400, "Estado de mesa inválido")
            ok(call.business.update("tables", call.groups[0]) { JsonObject(it + (call.body - "id")) } ?: throw HttpError(404, "Mesa no encontrada"))
        }
        route("POST", "/platform/erp/tables/([^/]+)/close") { call ->
            val biz = call.user!!.businessIds.mapNotNull { businesses[it] }.firstOrNull { it.find("tables", call.groups[0]) != null }
                ?: throw HttpError(404, "Mesa no encontrada")
            ok(biz.update("tables", call.groups[0]) { it.with("status" to JsonPrimitive("AVAILABLE"), "currentOrderId" to JsonPrimitive("")) }!!)
        }
        // Prepared products: every change answers with all of them; producing takes the ingredients out of stock.
        fun products(call: Call) = ok(obj("products" to JsonArray(call.business.list("products"))))
        route("POST", "/platform/erp/products") { call ->
            if (call.bodyStr("name").isBlank()) throw HttpError(400, "Producto sin nombre")
            val price = JsonPrimitive(call.body.long("salePriceCents"))
            call.business.add("products", JsonObject(obj("status" to JsonPrimitive("ACTIVE"), "isActive" to JsonPrimitive(true), "priceCents" to price) + (call.body - "id"))) { newId("prd") }
            products(call)
        }
        route("PATCH", "/platform/erp/products") { call ->
            call.business.update("products", call.bodyStr("id")) { JsonObject(it + call.body) } ?: throw HttpError(404, "Producto no encontrado")
            products(call)
        }
        route("DELETE", "/platform/erp/products/([^/]+)") { call ->
            if (!call.business.remove("products", call.groups[0])) throw HttpError(404, "Producto no encontrado")
            products(call)
        }
        route("POST", "/platform/erp/products/produce") { call ->
            val biz = call.business
            val product = biz.find("products", call.bodyStr("productId")) ?: throw HttpError(404, "Producto no encontrado")
            val batches = call.body.long("batches").coerceAtLeast(1)
            (product["ingredients"] as? JsonArray).orEmpty().map { it.jsonObject }.forEach { ingredient ->
                val used = ingredient.double("quantity") * batches
                biz.update("inventory", ingredient.str("inventoryItemId")) { it.with("stock" to JsonPrimitive(it.double("stock") - used)) }
                    ?: throw HttpError(400, "Ingrediente no encontrado: ${ingredient.str("inventoryItemName")}")
            }
            biz.update("products", product.str("id")) {
                it.with("availableBatches" to JsonPrimitive(it.long("availableBatches") + batches), "lastProducedAt" to JsonPrimitive(nowIso()))
            }
            products(call)
        }
        // An employee of any of the user's businesses: its data, its PIN (blank removes it), its biometrics.
        fun employee(call: Call, change: (JsonObject) -> JsonObject): Reply {
            val biz = call.user!!.businessIds.mapNotNull { businesses[it] }.firstOrNull { it.find("salespeople", call.groups[0]) != null }
                ?: throw HttpError(404, "Empleado no encontrado")
            val stored = biz.update("salespeople", call.groups[0], change)!!
            return ok(JsonObject(stored - "pin"))
        }
        route("PATCH", "/platform/erp/team/([^/]+)") { call -> employee(call) { JsonObject(it + (call.body - "id" - "pin")) } }
        route("POST", "/platform/erp/team/([^/]+)/pin") { call ->
            val pin = call.bodyStr("pin")
            if (pin.isNotEmpty() && (pin.length !in 4..8 || !pin.all(Char::isDigit))) throw HttpError(400, "El PIN debe tener entre 4 y 8 dígitos")
            employee(call) { it.with("pin" to JsonPrimitive(pin)) }
        }
        route("POST", "/platform/erp/team/([^/]+)/fingerprint") { call ->
            val registered = call.bodyStr("fingerprint").isNotEmpty()
            employee(call) { it.with("hasFaceId" to JsonPrimitive(registered), "hasFingerprint" to JsonPrimitive(registered)) }
        }
        // The business's own settings; an access PIN is kept here and never sent back.
        route("PATCH", "/platform/erp/businesses/([^/]+)") { call ->
            val biz = businesses[call.groups[0]]?.takeIf { it.id in call.user!!.businessIds } ?: throw HttpError(404, "Negocio no encontrado")
            biz.info = JsonObject(biz.info + (call.body - "id"))
            ok(publicBusiness(biz))
        }
        // The workday: one open at a time; closing keeps the counted cash and the note. Opening answers the overview.
        route("POST", "/platform/erp/workday/open") { call ->
            val biz = call.business
            if (biz.list("workdays").any { it.str("status") == "OPEN" }) throw HttpError(409, "Ya hay una jornada abierta")
            val site = biz.list("sites").firstOrNull { it.str("id") == call.bodyStr("linkedSiteId") } ?: biz.list("sites").firstOrNull()
            val workday = obj(
                "linkedSiteId" to site?.get("id"), "linkedSiteName" to site?.get("name"), "status" to JsonPrimitive("OPEN"),
                "openedAt" to JsonPrimitive(nowIso()), "openingCashCents" to JsonPrimitive(call.body.long("openingCashCents")),
                "closingCashCents" to JsonPrimitive(0),
            )
            biz.add("workdays", workday) { newId("wd") }
            ok(overview(biz))
        }
        route("POST", "/platform/erp/workday/close") { call ->
            ok(call.business.update("workdays", call.bodyStr("sessionId")) { wd ->
                if (wd.str("status") != "OPEN") throw HttpError(409, "La jornada ya está cerrada")
                wd.with(
                    "status" to JsonPrimitive("CLOSED"), "closedAt" to JsonPrimitive(nowIso()),
                    "closingCashCents" to JsonPrimitive(call.body.long("closingCashCents")), "note" to JsonPrimitive(call.bodyStr("note")),
                )
            } ?: throw HttpError(404, "Jornada no encontrada"))
        }
        route("POST", "/platform/erp/finance/entries") { call ->
            if (call.body.long("amountCents") < 0) throw HttpError(400, "El monto va en positivo; el tipo lleva el signo")
            ok(call.business.add("financeEntries", JsonObject(call.body - "id" + ("createdAt" to JsonPrimitive(nowIso())))) { newId("fin") })
        }
        // Attendance in the open workday: a check-in opens a mark, a check-out closes it; both answer the overview.
        route("POST", "/platform/erp/workday/check-in") { call ->
            val biz = call.business
            val person = biz.find("salespeople", call.bodyStr("salespersonId")) ?: throw HttpError(404, "Empleado no encontrado")
            val mark = obj(
                "linkedBusinessId" to JsonPrimitive(biz.id), "workdaySessionId" to JsonPrimitive(call.bodyStr("workdaySessionId")),
                "salespersonId" to JsonPrimitive(person.str("id")), "salespersonName" to JsonPrimitive(person.str("name")),
                "salespersonRole" to JsonPrimitive(person.str("role")), "status" to JsonPrimitive("CHECKED_IN"), "checkedInAt" to JsonPrimitive(nowIso()),
            )
            biz.add("attendance", mark) { newId("att") }
            ok(overview(biz))
        }
        route("POST", "/platform/erp/workday/check-out") { call ->
            val biz = call.business
            val mark = biz.find("attendance", call.bodyStr("attendanceId"))
                ?: biz.list("attendance").lastOrNull { it.str("salespersonId") == call.bodyStr("salespersonId") && it.str("status") == "CHECKED_IN" }
                ?: throw HttpError(404, "El empleado no tiene entrada marcada")
            val minutes = runCatching { java.time.Duration.between(Instant.parse(mark.str("checkedInAt")), Instant.now()).toMinutes() }.getOrDefault(0L)
            biz.update("attendance", mark.str("id")) {
                it.with("status" to JsonPrimitive("CHECKED_OUT"), "checkedOutAt" to JsonPrimitive(nowIso()), "durationMinutes" to JsonPrimitive(minutes))
            }
            ok(overview(biz))
        }
        // The business's points program, and a customer's points moved by hand (never below zero).
        route("PATCH", "/platform/erp/customer-points/program") { call ->
            call.business.info = call.business.info.with("customerPointsProgram" to call.body)
            ok(call.body)
        }
        route("POST", "/platform/erp/customer-points/adjust") { call ->
            val points = call.body.long("points")
            ok(call.business.update("customers", call.bodyStr("customerId")) { customer ->
                val total = customer.long("loyaltyPoints") + points
                if (total < 0) throw HttpError(400, "El cliente no tiene puntos suficientes")
                customer.with("loyaltyPoints" to JsonPrimitive(total))
            } ?: throw HttpError(404, "Cliente no encontrado"))
        }
        // Kitchen display zones and warehouses: every change answers with all of them.
        listRoutes("/platform/erp/kds/zones", "kdsZones", "zones", "zone", "Zona") { obj("stationFilter" to JsonPrimitive("COCINA"), "isActive" to JsonPrimitive(true)) }
        listRoutes("/platform/erp/warehouses", "warehouses", "warehouses", "wh", "Bodega") { obj("status" to JsonPrimitive("ACTIVE"), "isDefault" to JsonPrimitive(false)) }
        // Reservations: created PENDING, changed field by field (status among the known ones), deleted.
        route("POST", "/platform/erp/reservations") { call ->
            if (call.bodyStr("startsAt").isBlank()) throw HttpError(400, "La reserva necesita fecha de inicio")
            val fields = obj("status" to JsonPrimitive("PENDING"), "createdAt" to JsonPrimitive(nowIso()))
            ok(call.business.add("reservations", JsonObject(fields + (call.body - "id"))) { newId("rsv") })
        }
        route("PATCH", "/platform/erp/reservations/([^/]+)") { call ->
            if ("status" in call.body && call.bodyStr("status") !in RESERVATION_STATUSES) throw HttpError(400, "Estado de reserva inválido")
            ok(call.business.update("reservations", call.groups[0]) { JsonObject(it + (call.body - "id") + ("updatedAt" to JsonPrimitive(nowIso()))) }
                ?: throw HttpError(404, "Reserva no encontrada"))
        }
        route("DELETE", "/platform/erp/reservations/([^/]+)") { call ->
            if (!call.business.remove("reservations", call.groups[0])) throw HttpError(404, "Reserva no encontrada")
            ok(obj("deleted" to JsonPrimitive(true)))
        }
        // Payment terminals: the app saves the whole list, in its priority order.
        collectionRoute("/platform/erp/payment-terminals", "paymentTerminals", "terminals")
        route("PUT", "/platform/erp/payment-terminals") { call ->
            val list = call.body["terminals"] as? JsonArray ?: throw HttpError(400, "Falta la lista de terminales")
            if (list.any { it.jsonObject.str("provider").isBlank() }) throw HttpError(400, "Terminal sin proveedor")
            val stored = call.business.list("paymentTerminals")
            stored.clear()
            list.forEach { call.business.add("paymentTerminals", it.jsonObject) { newId("pt") } }
            ok(obj("terminals" to JsonArray(stored)))
        }
        // Mercado Pago Point: the account of the token (seed mercadoPagoAccounts) lists its terminals and changes their mode.
        route("POST", "/platform/erp/payment-terminals/mercadopago/discover") { call ->
            val storeId = call.bodyStr("storeId")
            val posId = call.body["posId"]?.jsonPrimitive?.longOrNull
            val found = mercadoPagoTerminals(call).filter {
                (storeId.isBlank() || it.str("storeId") == storeId) && (posId == null || it.long("posId") == posId)
            }
            ok(obj("terminals" to JsonArray(found)))
        }
        route("PATCH", "/platform/erp/payment-terminals/mercadopago/terminals/([^/]+)") { call ->
            val terminals = mercadoPagoTerminals(call)
            val index = terminals.indexOfFirst { it.str("id") == call.groups[0] }
            if (index < 0) throw HttpError(404, "Terminal Mercado Pago no encontrado")
            terminals[index] = terminals[index].with("operatingMode" to JsonPrimitive(call.bodyStr("operatingMode")))
            ok(terminals[index])
        }
        crudRoutes("/platform/erp/promotions", "promotions", "promo", "Promoción")
        crudRoutes("/platform/erp/combos", "combos", "combo", "Combo")
        collectionRoute("/platform/erp/products", "products", "products")
        collectionRoute("/platform/erp/promotions", "promotions", "promotions")
        collectionRoute("/platform/erp/combos", "combos", "combos")
        collectionRoute("/platform/erp/reservations", "reservations", "reservations")
    }

    /**
     * POST [path] adds a record (id from [prefix]), PATCH [path]/{id} changes the fields sent, DELETE [path]/{id}
     * removes it; each answers the stored record. [what] names the record in errors.
     */
    private fun crudRoutes(path: String, collection: String, prefix: String, what: String) {
        route("POST", path) { call ->
            if (call.bodyStr("name").isBlank()) throw HttpError(400, "$what sin nombre")
            ok(call.business.add(collection, JsonObject(call.body - "id" + ("createdAt" to JsonPrimitive(nowIso())))) { newId(prefix) })
        }
        route("PATCH", "$path/([^/]+)") { call ->
            ok(call.business.update(collection, call.groups[0]) { JsonObject(it + (call.body - "id")) } ?: throw HttpError(404, "$what no encontrada"))
        }
        route("DELETE", "$path/([^/]+)") { call ->
            if (!call.business.remove(collection, call.groups[0])) throw HttpError(404, "$what no encontrada")
            ok(obj("deleted" to JsonPrimitive(true)))
        }
    }

    /**
     * GET [path] lists the collection as {"[key]": [...]}; POST adds a record ([defaults] under the fields sent),
     * PATCH [path]/{id} changes it, DELETE removes it, and each answers the whole list.
     */
    private fun listRoutes(path: String, collection: String, key: String, prefix: String, what: String, defaults: () -> JsonObject) {
        fun all(call: Call) = ok(obj(key to JsonArray(call.business.list(collection))))
        route("GET", path) { call -> all(call) }
        route("POST", path) { call ->
            if (call.bodyStr("name").isBlank()) throw HttpError(400, "$what sin nombre")
            call.business.add(collection, JsonObject(defaults() + (call.body - "id") + ("createdAt" to JsonPrimitive(nowIso())))) { newId(prefix) }
            all(call)
        }
        route("PATCH", "$path/([^/]+)") { call ->
            call.business.update(collection, call.groups[0]) { JsonObject(it + (call.body - "id")) } ?: throw HttpError(404, "$what no encontrada")
            all(call)
        }
        route("DELETE", "$path/([^/]+)") { call ->
            if (!call.business.remove(collection, call.groups[0])) throw HttpError(404, "$what no encontrada")
            all(call)
        }
    }

    /** The Point terminals of the Mercado Pago account whose token the request carries (changes are kept in place). */
    private fun mercadoPagoTerminals(call: Call): MutableList<JsonObject> =
        mercadoPagoAccounts[call.bodyStr("mpAccessToken")] ?: throw HttpError(401, "Token de Mercado Pago inválido")

    /** GET [path] -> {"[key]": [records of the collection]}. */
    private fun collectionRoute(path: String, collection: String, key: String) {
        route("GET", path) { call -> ok(obj(key to JsonArray(call.business.list(collection)))) }
    }

    // ---- Auth ----

    private fun login(call: Call): Reply {
        val email = call.bodyStr("email")
        val password = call.body.str("password")
        if (email.isBlank() || password.isBlank()) throw HttpError(400, "Correo y contraseña son obligatorios")
        val user = userByEmail(email)
        if (user == null || user.password != password) throw HttpError(401, "Correo o contraseña incorrectos")
        val token = newToken()
        sessions[token] = Session(user.id)
        val first = user.businessIds.firstNotNullOfOrNull { businesses[it] }
        val userJson = buildJsonObject {
            put("id", user.id)
            put("email", user.email)
            put("name", user.name)
            put("role", user.role)
            first?.let { put("businessId", it.id); put("businessName", it.info.str("name")) }
        }
        return ok(obj("accessToken" to JsonPrimitive(token), "user" to userJson))
    }

    private fun refresh(call: Call): Reply {
        val old = bearer(call.headers("Authorization")) ?: throw HttpError(401, BAD_TOKEN)
        val session = sessions.remove(old) ?: throw HttpError(401, BAD_TOKEN)
        val token = newToken()
        sessions[token] = Session(session.userId)
        return ok(obj("accessToken" to JsonPrimitive(token)))
    }

    private fun requestReset(call: Call): Reply {
        val user = userByEmail(call.bodyStr("email"))
        if (user != null) {
            val code = "%06d".format(random.nextInt(1_000_000))
            val key = user.email.lowercase()
            resetCodes[key] = code
            mailboxes[key] = code
        }
        return ok(obj("message" to JsonPrimitive("Si el correo está registrado, te enviamos un código de verificación.")))
    }

    /** The user whose stored reset code matches the body's email and code; 400 otherwise. */
    private fun checkResetCode(call: Call): User {
        val email = call.bodyStr("email").lowercase()
        val code = call.bodyStr("code")
        val stored = resetCodes[email]
        if (code.isBlank() || stored == null || stored != code) throw HttpError(400, BAD_CODE)
        return userByEmail(email) ?: throw HttpError(400, BAD_CODE)
    }

    private fun confirmReset(call: Call): Reply {
        val user = checkResetCode(call)
        val newPassword = call.body.str("newPassword")
        if (newPassword.length < 6) throw HttpError(400, "La contraseña debe tener al menos 6 caracteres.")
        user.password = newPassword
        resetCodes.remove(user.email.lowercase())
        return ok(obj("message" to JsonPrimitive("Contraseña actualizada")))
    }

    private fun userByEmail(email: String): User? =
        users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun newToken(): String {
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** The user of a valid, unexpired token; 401 otherwise. */
    private fun authenticate(header: String?): User {
        val session = bearer(header)?.let { sessions[it] }
        if (session == null || session.expired) throw HttpError(401, BAD_TOKEN)
        return users.firstOrNull { it.id == session.userId } ?: throw HttpError(401, BAD_TOKEN)
    }

    /** The business named by the header (it must be one of the user's), else the user's first one. */
    private fun selectBusiness(user: User, header: String?): BusinessState? {
        val wanted = header?.trim().orEmpty()
        if (wanted.isEmpty()) return user.businessIds.firstNotNullOfOrNull { businesses[it] }
        if (wanted !in user.businessIds) throw HttpError(403, "No tienes acceso a este negocio")
        return businesses[wanted] ?: throw HttpError(404, "Negocio no encontrado")
    }

    // ---- Views ----

    /** The ErpBusiness as the app sees it: hasAccessPin computed, the PIN itself kept here. */
    private fun publicBusiness(biz: BusinessState): JsonObject {
        val hasPin = biz.info.str("accessPin").isNotBlank()
        return JsonObject(biz.info - "accessPin" + ("hasAccessPin" to JsonPrimitive(hasPin)))
    }

    /** Salespeople without their PINs; hasPin says whether one is set. */
    private fun team(biz: BusinessState): JsonArray = JsonArray(
        biz.list("salespeople").map { sp ->
            JsonObject(sp - "pin" - "pinHash" + ("hasPin" to JsonPrimitive(sp.str("pin").isNotBlank())))
        },
    )

    private fun overview(biz: BusinessState): JsonObject {
        val sales = biz.list("sales").sortedByDescending { it.str("createdAt") }
        val inventory = biz.list("inventory")
        val expenses = biz.list("financeEntries").filter { it.str("type") == "EXPENSE" }.sumOf { it.long("amountCents") }
        val totalSales = sales.filter { it.str("status") in setOf("PAID", "FULFILLED") }.sumOf { it.long("totalCents") }
        val workdays = biz.list("workdays").sortedByDescending { it.str("openedAt") }
        val activeWorkday = workdays.firstOrNull { it.str("status") == "OPEN" }
        val lowStock = inventory.count {
            it.str("status") == "ACTIVE" && it.double("stock") <= maxOf(it.double("minimumStock"), 1.0)
        }
        val kpis = buildJsonObject {
            put("totalSalesCents", totalSales)
            put("pendingOrders", biz.list("orders").count { it.str("status") in setOf("PENDING", "IN_PROGRESS") })
            put("inventoryProducts", inventory.size)
            put("lowStockCount", lowStock)
            put("workdayOpen", activeWorkday != null)
            put("walletBalanceCents", 0L)
            put("totalExpensesCents", expenses)
            put("totalBudgetCents", 0L)
            put("operatingMarginCents", totalSales - expenses)
        }
        val s = biz.settings
        return obj(
            "membership" to (biz.info["erpMembership"] ?: JsonObject(emptyMap())),
            "linkedSites" to JsonArray(biz.list("sites")),
            "kpis" to kpis,
            "inventorySnapshot" to JsonArray(inventory),
            "recentSales" to JsonArray(sales),
            "alerts" to JsonArray(emptyList()),
            "workdays" to JsonArray(workdays),
            "activeWorkday" to activeWorkday,
            "tables" to JsonArray(biz.list("tables")),
            "team" to team(biz),
            "financeEntries" to JsonArray(biz.list("financeEntries")),
            "attendance" to JsonArray(biz.list("attendance")),
            "customers" to JsonArray(biz.list("customers")),
            "salesConfig" to s["salesConfig"],
            "categoryConfig" to s["categoryConfig"],
            "floorConfig" to s["floorConfig"],
            "emissionTier" to s["emissionTier"],
            "siiConfigured" to JsonPrimitive((s["siiConfigured"] as? JsonPrimitive)?.booleanOrNull ?: false),
            "siiStatus" to (s["siiStatus"] ?: JsonPrimitive("")),
            "siiEnvironment" to (s["siiEnvironment"] ?: JsonPrimitive("CERT")),
        )
    }

    private fun orders(call: Call): Reply {
        val all = call.business.list("orders").sortedByDescending { it.str("createdAt") }
        val limit = call.query["limit"]?.toIntOrNull()?.takeIf { it >= 0 }
        val summary = buildJsonObject {
            put("total", all.size)
            put("pending", all.count { it.str("status") in setOf("PENDING", "IN_PROGRESS") })
        }
        return ok(obj("orders" to JsonArray(if (limit != null) all.take(limit) else all), "summary" to summary))
    }

    // ---- HTTP plumbing ----

    private fun handle(exchange: HttpExchange) {
        // Unreachable: the connection is dropped with no answer, as a network cut does.
        if (!online) return exchange.close()
        val reply = try {
            dispatch(exchange)
        } catch (e: HttpError) {
            errorReply(e.status, e.message.orEmpty())
        } catch (e: Exception) {
            errorReply(500, "Error interno del servidor")
        }
        try {
            val bytes = reply.bytes ?: dropNulls(reply.body).toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", if (reply.bytes != null) "application/vnd.android.package-archive" else CONTENT_TYPE)
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val fullPath = exchange.requestURI.path.trimEnd('/')
        if (!fullPath.startsWith("$API_PREFIX/")) throw HttpError(404, "Ruta no encontrada")
        val path = fullPath.removePrefix(API_PREFIX)
        val method = exchange.requestMethod.uppercase()
        val (route, match) = routes.asSequence()
            .filter { it.method == method }
            .mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            .firstOrNull() ?: throw HttpError(404, "Ruta no encontrada")
        val rawBody = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val headers = exchange.requestHeaders
        return synchronized(lock) {
            val user = if (route.needsAuth) authenticate(headers.getFirst("Authorization")) else null
            val business = user?.let { selectBusiness(it, headers.getFirst(BUSINESS_HEADER)) }
            val call = Call(
                method = method,
                path = path,
                groups = match.groupValues.drop(1),
                query = parseQuery(exchange.requestURI.rawQuery),
                headers = { name -> headers.getFirst(name) },
                rawBody = rawBody,
                user = user,
                selected = business,
            )
            route.handler(call)
        }
    }
}

// ---- JSON helpers ----

fun errorReply(status: Int, message: String) = Reply(
    status,
    buildJsonObject {
        put("message", message)
        put("statusCode", status)
    },
)

private val INVENTORY_NUMBERS = setOf("priceCents", "costCents", "minimumStock", "stock", "linkedItemQuantity", "wholesalePriceCents", "wholesaleMinQty")

private val INVENTORY_FLAGS = setOf("isWeighted")

private val TABLE_STATUSES = setOf("AVAILABLE", "RESERVED", "BILLED", "SOON", "OCCUPIED")

private val RESERVATION_STATUSES = setOf("PENDING", "CONFIRMED", "IN_PROGRESS", "COMPLETED", "CANCELLED", "NO_SHOW")

private val ORDER_STATUSES = setOf("PENDING", "PAID", "IN_PROGRESS", "READY", "FULFILLED", "CANCELLED")

/** A JSON object from pairs; null values are left out. */
fun obj(vararg pairs: Pair<String, JsonElement?>): JsonObject =
    JsonObject(pairs.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(LinkedHashMap()))

/** A copy of this object with [pairs] set (added or replaced). */
fun JsonObject.with(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(this + pairs)

fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: 0L

fun JsonObject.double(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

private fun JsonObject?.orEmpty(): JsonObject = this ?: JsonObject(emptyMap())

private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

/** Removes null members everywhere, so the app never receives a JSON null. */
fun dropNulls(element: JsonElement): JsonElement = when (element) {
    is JsonObject -> JsonObject(element.filterValues { it !is JsonNull }.mapValues { dropNulls(it.value) })
    is JsonArray -> JsonArray(element.filter { it !is JsonNull }.map { dropNulls(it) })
    else -> element
}

private fun bearer(header: String?): String? =
    header?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.ifBlank { null }

private fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
        val key = part.substringBefore('=')
        val value = part.substringAfter('=', "")
        URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

/** ISO-8601 UTC timestamp of now, to the second (for records created by later routes). */
fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val seed = File(args.getOrNull(1) ?: "stubs/erp-server/seed.json")
    val server = ErpServer(seed, port).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("ERP stand-in listening on ${server.baseUrl}/api/v1")
    Thread.currentThread().join()
}
