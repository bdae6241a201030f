/*
 * Runs the catalog screens end to end: promotions, combos, warehouses, prepared products,
 * categories and inventory are created, edited and deleted through the UI. Each change is checked
 * in the records the test server holds for business biz-cafe-andes. In the inventory tests,
 * server.online is switched off so edits and new products queue in OutboxStore and are sent when
 * the app is launched again. Amounts typed in pesos are checked in cents, so 3000 becomes 300000.
 */
package cl.teldarix.erp.velnevex

import erpserver.ErpServer
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        // The lookup base URL is put back to the public Open Food Facts service because j19 points
        // it at the test server, and the field outlives a single test.
        ErpApi.openFoodFactsBaseUrl = "https://world.openfoodfacts.org"
        closeApp()
        server.stop()
    }


    /**
     * Reads a collection straight from the server, so assertions see what was stored rather than
     * what the screen shows.
     */
    private fun records(collection: String) = server.records("biz-cafe-andes", collection)


    @Test
    fun j21PromotionCreatedEditedAndDeleted() {
        val screen = management(server).click("Promociones").waitFor("Happy hour de café · 15% dto")
        // N x 1 with Cantidad 2 is listed as 2x1 and stored with getQty 2.
        screen.click("Nueva promoción").click("N x 1").type("Nombre", "Dos por uno").type("Valor", "1").type("Cantidad", "2")
            .click("Guardar").waitFor("Dos por uno · 2x1")
        val created = records("promotions").single { it["name"]!!.jsonPrimitive.content == "Dos por uno" }
        assertEquals("BUY_X_GET_Y", created["type"]!!.jsonPrimitive.content)
        assertEquals("2", created["getQty"]!!.jsonPrimitive.content)
        // The Editar pressed belongs to the first promotion, so the seeded happy hour goes from
        // 15% to 20% off.
        screen.click("Editar").waitFor("Editar promoción").type("Valor", "20").click("Guardar").waitFor("Happy hour de café · 20% dto")
        assertEquals(20.0, records("promotions").first()["percentOff"]!!.jsonPrimitive.content.toDouble(), 0.0)
        // Deletion is polled with until rather than asserted once, so the check waits for the
        // server to reflect it.
        screen.click("Eliminar").until { records("promotions").none { it["id"]!!.jsonPrimitive.content == "promo-cafe-1" } }
        screen.until { screen.texts().none { "Happy hour" in it } }
    }

    @Test
    fun j22ComboCreatedEditedAndDeleted() {
        val screen = management(server).click("Combos").waitFor("Desayuno Andes · \$4.490")
        screen.click("Nuevo combo").type("Nombre", "Once").type("Precio", "3000").click("+ Cappuccino").click("+ Alfajor de manjar")
            .waitFor("Cappuccino · Alfajor de manjar").click("Guardar").waitFor("Combo creado").waitFor("Once · \$3.000")
        val created = records("combos").single { it["name"]!!.jsonPrimitive.content == "Once" }
        // Precio 3000 is stored as 300000 cents, and the two products added become two items.
        assertEquals("300000", created["priceCents"]!!.jsonPrimitive.content)
        assertEquals(2, (created["items"] as kotlinx.serialization.json.JsonArray).size)
        // check(0) flips the first checkbox of the form. The next assertions show this as isActive
        // false, which is why the edited combo is then found under Inactivos.
        screen.click("Editar").waitFor("Editar combo").type("Precio", "4000").check(0).click("Guardar").waitFor("Combo actualizado")
        val edited = records("combos").single { it["id"]!!.jsonPrimitive.content == "combo-cafe-1" }
        assertEquals("400000", edited["priceCents"]!!.jsonPrimitive.content)
        assertEquals("false", edited["isActive"]!!.jsonPrimitive.content)
        screen.click("Inactivos").waitFor("Desayuno Andes · \$4.000").click("Eliminar").waitFor("Combo eliminado")
        assertEquals(listOf("Once"), records("combos").map { it["name"]!!.jsonPrimitive.content })
    }

    @Test
    fun j23WarehouseCreatedEditedAndDeleted() {
        val screen = management(server).click("Bodegas").waitFor("Nueva bodega")
        screen.click("Nueva bodega").type("Nombre", "Bodega central").type("Código", "BC-1").type("Dirección", "Av. Italia 1200")
            .click("Guardar").waitFor("Bodega central · BC-1")
        screen.click("Editar").waitFor("Editar bodega").type("Código", "BC-2").click("Guardar").waitFor("Bodega central · BC-2")
        // The edited code replaces the old one on the single stored warehouse rather than adding a
        // second warehouse.
        assertEquals("BC-2", records("warehouses").single()["code"]!!.jsonPrimitive.content)
        screen.click("Eliminar").until { records("warehouses").isEmpty() }
    }

    @Test
    fun j24PreparedProductCreatedProducedAndDeleted() {
        val screen = management(server).click("Productos").waitFor("Cappuccino · \$2.990")
        screen.click("Nuevo producto").type("Nombre", "Latte").type("Precio", "3200").click("+ Leche entera 1 L")
            .click("Guardar").waitFor("Producto creado").waitFor("Latte · \$3.200")
        // The one + Leche click gives Latte a single ingredient, pointing at the milk item
        // inv-cafe-2.
        assertEquals("inv-cafe-2", (records("products").single { it["name"]!!.jsonPrimitive.content == "Latte" }["ingredients"] as kotlinx.serialization.json.JsonArray)
            .single().let { (it as kotlinx.serialization.json.JsonObject)["inventoryItemId"]!!.jsonPrimitive.content })
        // Cappuccino gets two units of milk per batch, then three batches are produced.
        screen.click("Editar").waitFor("Editar producto").click("+ Leche entera 1 L").click("+ Leche entera 1 L").click("Guardar").waitFor("Producto actualizado")
        screen.click("Producir").waitFor("Producir Cappuccino").type("Lotes", "3").click("Registrar producción").waitFor("Producción registrada")
        val milk = records("inventory").single { it["id"]!!.jsonPrimitive.content == "inv-cafe-2" }
        // Milk starts at 24, and three batches use two units each: 24 − 3 × 2 = 18.
        assertEquals(18.0, milk["stock"]!!.jsonPrimitive.content.toDouble(), 0.0)
        screen.click("Eliminar").waitFor("Producto eliminado")
        // This Eliminar removes the seeded Cappuccino, which the check finds by its id prd-cafe-1.
        assertTrue(records("products").none { it["id"]!!.jsonPrimitive.content == "prd-cafe-1" })
    }

    @Test
    fun j20CategoriesFromTheBusinessEditedWithAnIcon() {
        val screen = management(server).click("Categorías").waitFor("Café · Coffee")
        // The default icon shown is Package. Searching for snow narrows the picker so Snowflake
        // can be clicked.
        screen.click("Nueva categoría de Inventario").type("Nombre", "Congelados").click("Icono: Package").waitFor("iconos")
            .type("Buscar icono...", "snow").click("Snowflake").waitFor("Icono: Snowflake").click("Guardar").waitFor("Congelados · Snowflake")
        screen.click("Editar").waitFor("Editar categoría").type("Nombre", "Cafetería").click("Guardar").waitFor("Cafetería · Coffee")
        // The new category is checked in the local CategoryStore, not on the server.
        assertTrue(CategoryStore.inventoryCategories.any { it.name == "Congelados" && it.iconName == "Snowflake" })
    }

    @Test
    fun j18InventoryFilteredAdjustedAndEditedOnlineAndOffline() {
        fun medialuna() = records("inventory").single { it["id"]!!.jsonPrimitive.content == "inv-cafe-3" }
        // Stock bajo keeps Medialuna and drops the milk item, and the until waits for the milk
        // item to disappear.
        val screen = management(server).click("Inventario").waitFor("Leche entera 1 L").click("Stock bajo").waitFor("Medialuna")
        screen.until { screen.texts().none { it == "Leche entera 1 L" } }
        screen.click("Ajustar").waitFor("Ajustar stock").click("+5").click("Guardar ajuste")
            .until { medialuna()["stock"]!!.jsonPrimitive.content.toDouble() == 7.0 }
        screen.waitFor("Stock: 7 unidad").click("Editar").waitFor("Editar producto").type("Precio", "1100,5").click("Guardar cambios")
            .waitFor("Guardado correctamente")
        // The comma is read as the decimal point, so 1100,5 pesos is 110050 cents.
        assertEquals("110050", medialuna()["priceCents"]!!.jsonPrimitive.content)
        // A new photo, as the picker hands it over, is uploaded and the item points at it.
        screen.click("Cambiar imagen").idle()
        // Hands a PNG data URI to the bridge as the picker would. The stored path is then the item
        // id with the png extension.
        ImagePickerBridge.resolve("data:image/png;base64,iVBORw0KGgo=")
        screen.waitFor("Imagen guardada")
        assertEquals("inv-cafe-3.png", medialuna()["localImagePath"]!!.jsonPrimitive.content)
        // Without the server the edit is queued and sent when the app starts again.
        server.online = false
        screen.type("Nombre", "Medialuna de manjar").click("Guardar cambios").waitFor("Guardado localmente")
        // One edit is queued while offline. Relaunching with the server back drains the queue to
        // zero.
        assertEquals(1, OutboxStore.pendingCount())
        server.online = true
        val again = Screen(launchMain()).waitFor("Actualizar")
        again.until { OutboxStore.pendingCount() == 0 }
        assertEquals("Medialuna de manjar", medialuna()["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun j19NewProductWithGeneratedCodeLookupsAndOfflineQueue() {
        // Barcode lookups go to the test server's stub of Open Food Facts instead of the public
        // service.
        ErpApi.openFoodFactsBaseUrl = server.baseUrl + "/api/v1/off"
        fun named(name: String) = records("inventory").singleOrNull { it["name"]!!.jsonPrimitive.content == name }
        val screen = management(server).click("Inventario").waitFor("Leche entera 1 L")
        // Generar código fills the barcode field with 2000000000001, which is then checked on the
        // saved record.
        screen.click("Nuevo producto").waitFor("Crear producto").click("Generar código").waitFor("2000000000001")
        screen.type("Nombre", "Queque de vainilla").type("Precio", "2500").type("Stock", "8").click("Pastelería").click("Crear producto")
            .until { named("Queque de vainilla") != null }
        val cake = named("Queque de vainilla")!!
        assertEquals("2000000000001", cake["barcode"]!!.jsonPrimitive.content)
        assertEquals("250000", cake["priceCents"]!!.jsonPrimitive.content)
        assertEquals("Pastelería", cake["category"]!!.jsonPrimitive.content)
        // A code the business knows fills the form; an unknown one comes from Open Food Facts.
        screen.waitFor("Stock: 8 unidad · \$2.500").click("Nuevo producto").type("Código de barras", "7801234000032").click("Buscar")
            .until { screen.texts().count { it == "Medialuna" } == 2 }
        // This code is not in the inventory, so its name arrives from the Open Food Facts stub.
        screen.type("Código de barras", "7790895000997").click("Buscar").waitFor("Alfajor triple de chocolate").click("Cancelar")
        // Without the server the product is queued and created when the app starts again.
        server.online = false
        screen.click("Nuevo producto").type("Nombre", "Galleta de avena").type("Precio", "500").click("Crear producto")
        // Created offline, the product waits in the outbox. After the relaunch it is sent, and 500
        // pesos is stored as 50000 cents.
        screen.until { OutboxStore.pendingCount() == 1 }
        server.online = true
        val again = Screen(launchMain()).waitFor("Actualizar")
        again.until { OutboxStore.pendingCount() == 0 }
        assertEquals("50000", named("Galleta de avena")!!["priceCents"]!!.jsonPrimitive.content)
    }

    @Test
    fun j19BulkScanAddsStockAndNewItemsAndKeepsItsDraft() {
        val screen = management(server).click("Inventario").waitFor("Leche entera 1 L").click("Carga masiva").waitFor("Guardar carga")
        screen.type("Código escaneado", "7801234000025").click("Agregar").waitFor("1 × Leche entera 1 L")
        // Scanning a known code again raises its count to 2 instead of adding a second line.
        screen.type("Código escaneado", "7801234000025").click("Agregar").waitFor("2 × Leche entera 1 L")
        // An unknown code becomes a new item named after the code and marked as new.
        screen.type("Código escaneado", "7799999000001").click("Agregar").waitFor("1 × Producto 7799999000001 (nuevo)")
        // The draft is still there after a restart.
        val again = Screen(launchMain()).waitFor("Actualizar").click("Inventario").waitFor("Leche entera 1 L").click("Carga masiva")
            .waitFor("2 × Leche entera 1 L")
        again.click("Guardar carga").until { records("inventory").any { it["barcode"]!!.jsonPrimitive.content == "7799999000001" } }
        // Saving adds the two scanned units to milk: 24 + 2 = 26.
        assertEquals(26.0, records("inventory").single { it["id"]!!.jsonPrimitive.content == "inv-cafe-2" }["stock"]!!.jsonPrimitive.content.toDouble(), 0.0)
    }
}
