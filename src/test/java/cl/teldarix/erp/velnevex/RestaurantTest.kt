/*
 * Runs restaurant journeys end to end against an ErpServer started for each test: reservations,
 * kitchen tickets and zones, the table map, and a table order that is sent to the kitchen and
 * charged. Each step drives the UI and then reads the records the server has stored. Many checks
 * poll with until or a sleep loop, because the app's writes reach the server after the click
 * returns. down restores the default KdsAutoSettings timing, so the zero preparing time set in the
 * kitchen test does not reach later tests.
 */
package cl.teldarix.erp.velnevex

import erpserver.ErpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestaurantTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        KdsAutoSettings.update { KdsAutoTiming() }
        closeApp()
        server.stop()
    }

    /**
     * Reads the business's reservations afresh on each call.
     */
    private fun reservations() = server.records("biz-cafe-andes", "reservations")

    @Test
    fun j17ReservationCreatedConfirmedEditedAndDeleted() {
        val screen = register(server).click("Reservas").waitFor("Sofía Contreras")
        screen.click("Nueva reserva").waitFor("Guardar").type("Título", "Cumpleaños").type("Cliente", "Pedro Rojas")
            // Without a start the server refuses it, and the form stays open with what was typed.
            .click("Guardar").waitFor("No se pudo guardar la reserva").waitFor("Pedro Rojas")
            .type("Inicio", "2026-12-20T20:00").type("Fin", "2026-12-20T22:00").click("Guardar").waitFor("Reserva creada")
        // single also shows that the refused first save stored nothing for that customer.
        val created = reservations().single { it["customerName"]!!.jsonPrimitive.content == "Pedro Rojas" }
        assertEquals("PENDING", created["status"]!!.jsonPrimitive.content)
        screen.waitFor("Cumpleaños · 2026-12-20T20:00")
        // The seed reservation is already confirmed, so the first "Confirmada" is the new one's.
        screen.click("Confirmada").waitFor("Estado actualizado")
        // Ids are compared as whole JSON values, which are equal when the ids match.
        assertEquals("CONFIRMED", reservations().single { it["id"] == created["id"] }["status"]!!.jsonPrimitive.content)
        screen.click("Editar").waitFor("Editar reserva").type("Título", "Mesa de 4").click("Guardar").waitFor("Reserva actualizada")
        // The first Editar belongs to the seeded reservation rsv-cafe-1, and that is the record
        // that gets the new title.
        assertEquals("Mesa de 4", reservations().single { it["id"]!!.jsonPrimitive.content == "rsv-cafe-1" }["title"]!!.jsonPrimitive.content)
        screen.click("Eliminar").waitFor("Reserva eliminada")
        // Eliminar removed the seeded reservation, so only the created one is left.
        assertEquals(listOf("Pedro Rojas"), reservations().map { it["customerName"]!!.jsonPrimitive.content })
    }

    private fun orderStatus(id: String) =
        server.records("biz-cafe-andes", "orders").single { it["id"]!!.jsonPrimitive.content == id }["status"]!!.jsonPrimitive.content

    @Test
    fun j16KitchenTicketsAdvanceByHandAndByTimeAndZonesAreKept() {
        // The order is posted through the API before the screen opens, and its id is taken from
        // the last stored order.
        val local = runBlocking {
            val token = ErpApi.login(server.baseUrl, "demo@teldarix.cl", "demo1234").accessToken
            // 3 units at 99000 cents each make 297000.
            val item = """{"productName":"Medialuna","quantity":3,"unitPriceCents":99000,"totalPriceCents":297000}"""
            ErpApi.apiMutation(server.baseUrl, token, "biz-cafe-andes", "POST", "/platform/erp/orders", """{"customerName":"Mesa 5","items":[$item]}""")
            server.records("biz-cafe-andes", "orders").last()["id"]!!.jsonPrimitive.content
        }
        val screen = register(server).click("Cocina").waitFor("Mesa 5 · pos · Pendiente")
        // The newest order comes first; the marketplace one moves through its marketplace.
        screen.click("Avanzar").waitFor("Mesa 5 · pos · Preparando")
        assertEquals("IN_PROGRESS", orderStatus(local))
        // The second Avanzar now targets the seeded marketplace order ord-cafe-1.
        screen.click("Avanzar").waitFor("Ignacio Fuentes · rappi · Preparando")
        assertEquals("IN_PROGRESS", orderStatus("ord-cafe-1"))
        screen.click("Ignacio Fuentes · rappi · Preparando").waitFor("2 × Cappuccino")
        // The star shows that the local order was prioritized before it is cancelled.
        screen.click("Prioridad").waitFor("★ Mesa 5").click("Cancelar")
        // Polls up to 100 times at 20 ms, running the screen's pending work, until the
        // cancellation is stored.
        repeat(100) { if (orderStatus(local) != "CANCELLED") Thread.sleep(20).also { screen.idle() } }
        assertEquals("CANCELLED", orderStatus(local))
        // Automatic step: a preparing order is ready once its time is up.
        KdsAutoSettings.update { it.copy(preparingMinutes = 0) }
        // The toggle at index 1 turns on the automatic step, and with a zero preparing time the
        // order is due at once.
        screen.check(1).waitFor("Ignacio Fuentes · rappi · Listo")
        assertEquals("READY", orderStatus("ord-cafe-1"))
        // Zones.
        fun zones() = server.records("biz-cafe-andes", "kdsZones")
        screen.click("Nueva zona").type("Nombre", "Parrilla").click("Guardar").waitFor("Parrilla · COCINA")
        screen.click("Desactivar").waitFor("Parrilla · COCINA (inactiva)")
        // isActive is compared by its text form.
        assertEquals("false", zones().single()["isActive"]!!.jsonPrimitive.content)
        screen.click("Editar").waitFor("Editar zona").type("Nombre", "Plancha").click("Guardar").waitFor("Plancha · COCINA")
        screen.click("Eliminar")
        // Deletion is polled on the server, since the record can outlast the click.
        repeat(100) { if (zones().isNotEmpty()) Thread.sleep(20).also { screen.idle() } }
        assertEquals(0, zones().size)
    }

    private fun table(id: String) = server.records("biz-cafe-andes", "tables").single { it["id"]!!.jsonPrimitive.content == id }


    @Test
    fun j14TableMapStatusGroupingNewTableAndClosing() {
        val screen = register(server).click("Mesas").waitFor("Mesa 1")
        screen.click("Mesa 1").click("Cambiar estado").click("Reservada")
            .until { table("tbl-cafe-1")["status"]!!.jsonPrimitive.content == "RESERVED" }
        // Tapping Mesa 3 joins it to Mesa 1, and the join is stored as mergedIntoId on the joined
        // table.
        screen.click("Agrupar mesas").waitFor("Toca la mesa que se une a Mesa 1").click("Mesa 3")
            .until { table("tbl-cafe-3")["mergedIntoId"]?.jsonPrimitive?.content == "tbl-cafe-1" }
        // Ungrouping must store an empty mergedIntoId rather than drop the key, since the check
        // uses !!.
        screen.click("Mesa 1").click("Desagrupar").until { table("tbl-cafe-3")["mergedIntoId"]!!.jsonPrimitive.content == "" }
        screen.click("Nueva mesa").waitFor("Mesa 4")
            .until { server.records("biz-cafe-andes", "tables").any { it["name"]!!.jsonPrimitive.content == "Mesa 4" } }
        // An occupied table with an order is closed from its detail: free again.
        screen.click("Mesa 2").click("Agregar producto").click("Medialuna · \$990").click("Listo")
        screen.click("Mesa 2").click("Ver detalle").waitFor("1 × Medialuna").click("Cerrar mesa")
            .until { table("tbl-cafe-2")["status"]!!.jsonPrimitive.content == "AVAILABLE" }
        // Editing a table: name, model and chairs.
        screen.click("Mesa 3").click("Cerrar").click("Editar Mesa 3").type("Nombre de la mesa", "Terraza 1").click("Guardar mesa")
            .until { table("tbl-cafe-3")["name"]!!.jsonPrimitive.content == "Terraza 1" }
        // The refresh that the save starts lands before the next edit, so it cannot overwrite it.
        screen.until { OfflineBootstrapCache.load()?.overview?.tables.orEmpty().any { it.name == "Terraza 1" } }
        // Choosing the long shape also sets a capacity of 6, which is checked right after.
        screen.click("Larga").until { table("tbl-cafe-3")["shape"]!!.jsonPrimitive.content == "long" }
        assertEquals("6", table("tbl-cafe-3")["capacity"]!!.jsonPrimitive.content)
        // The button shows the current top chair count of 2, and clicking it raises the count to
        // 3.
        screen.click("Arriba: 2").until { table("tbl-cafe-3")["chairs"]!!.jsonObject["top"]!!.jsonPrimitive.content == "3" }
        // A floor area is kept in the floor layout.
        screen.click("Nueva área").type("Nombre del área", "Patio").click("Guardar").waitFor("Terraza: Patio")
        // The layout is read through a fresh login and bootstrap, so the area must be stored on
        // the server and not only shown on screen.
        val floor = runBlocking {
            val login = ErpApi.login(server.baseUrl, "demo@teldarix.cl", "demo1234")
            ErpApi.loadBootstrap(server.baseUrl, login.accessToken, login, "biz-cafe-andes").overview.floorConfig
        }
        assertEquals(listOf("Patio"), floor!!.zoneAreas.map { it.name })
    }

    @Test
    fun j15TableOrderGoesToTheKitchenAndIsCharged() {
        val screen = register(server).click("Mesas").waitFor("Mesa 1")
        pairPrinter()
        screen.click("Mesa 1").click("Agregar producto").waitFor("Agregar a Mesa 1")
            .click("Cappuccino · \$2.990").click("Cappuccino · \$2.990").waitFor("2 items · \$5.980").click("Listo")
        screen.click("Mesa 1").click("Enviar a cocina")
            .until { server.records("biz-cafe-andes", "orders").any { it["tableId"]?.jsonPrimitive?.content == "tbl-cafe-1" } }
        val kitchen = server.records("biz-cafe-andes", "orders").single { it["tableId"]?.jsonPrimitive?.content == "tbl-cafe-1" }
        // Two items at $2.990 show as $5.980 and are stored as 598000.
        assertEquals("598000", kitchen["totalCents"]!!.jsonPrimitive.content)
        screen.until { table("tbl-cafe-1")["status"]!!.jsonPrimitive.content == "OCCUPIED" }
        // More for the kitchen, and straight to Cocina: the order goes again, the first one is cancelled.
        screen.click("Mesa 1").click("Agregar producto").click("Sándwich ave palta · \$5.490").click("Listo").click("Cocina")
        // Going to Cocina sends the table's order again, so two orders carry the table id.
        screen.until { server.records("biz-cafe-andes", "orders").count { it["tableId"]?.jsonPrimitive?.content == "tbl-cafe-1" } == 2 }
        assertEquals("CANCELLED", server.records("biz-cafe-andes", "orders").single { it["id"] == kitchen["id"] }["status"]!!.jsonPrimitive.content)
        val resent = server.records("biz-cafe-andes", "orders").last()
        // 598000 plus the sandwich's 549000 makes 1147000.
        assertEquals("1147000", resent["totalCents"]!!.jsonPrimitive.content)
        // The order, with its new kitchen order, outlives the look at the kitchen.
        screen.waitFor("Mesa 1").click("Mesas").waitFor("Mesa 1")
        val sales = server.records("biz-cafe-andes", "sales").size
        // The sale count taken before charging lets until wait for exactly one new sale.
        screen.waitFor("Ocupada").click("Mesa 1").click("Cobrar").until { server.records("biz-cafe-andes", "sales").size == sales + 1 }
        assertEquals("1147000", server.records("biz-cafe-andes", "sales").last()["totalCents"]!!.jsonPrimitive.content)
        var receipt = ""
        // Up to 300 polls of 20 ms drain the printer while running the screen's pending work.
        repeat(300) { if ("MESA 1" !in receipt) { Thread.sleep(20); screen.idle(); receipt += printed() } }
        assertTrue(receipt, "DOCUMENTO INTERNO - MESA 1" in receipt)
        screen.until { table("tbl-cafe-1")["status"]!!.jsonPrimitive.content == "AVAILABLE" }
        // Charging the table also marks the resent kitchen order as fulfilled.
        screen.until { server.records("biz-cafe-andes", "orders").single { it["id"] == resent["id"] }["status"]!!.jsonPrimitive.content == "FULFILLED" }
        // The kitchen view then lists no ticket for the table.
        screen.click("Cocina").until { screen.texts().none { it.startsWith("Mesa Mesa 1") } }
    }
}
