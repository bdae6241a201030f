package cl.teldarix.erp.velnevex

import erpserver.ErpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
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

    /** Valentina at Café Andes' register. */
    private fun register(): Screen {
        val screen = Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl)
            .type("Correo", "demo@teldarix.cl").type("Contraseña", "demo1234").click("Ingresar").waitFor("Elige el negocio")
            .click("Café Andes").waitFor("Caja: ¿quién atiende?").click("Valentina Soto")
        "1111".forEach { screen.click(it.toString()) }
        return screen.click("Confirmar").waitFor("Cerrar sesión")
    }

    private fun reservations() = server.records("biz-cafe-andes", "reservations")

    @Test
    fun j17ReservationCreatedConfirmedEditedAndDeleted() {
        val screen = register().click("Reservas").waitFor("Sofía Contreras")
        screen.click("Nueva reserva").waitFor("Guardar").type("Título", "Cumpleaños").type("Cliente", "Pedro Rojas")
            .type("Inicio", "2026-12-20T20:00").type("Fin", "2026-12-20T22:00").click("Guardar").waitFor("Reserva creada")
        val created = reservations().single { it["customerName"]!!.jsonPrimitive.content == "Pedro Rojas" }
        assertEquals("PENDING", created["status"]!!.jsonPrimitive.content)
        screen.waitFor("Cumpleaños · 2026-12-20T20:00")
        // The seed reservation is already confirmed, so the first "Confirmada" is the new one's.
        screen.click("Confirmada").waitFor("Estado actualizado")
        assertEquals("CONFIRMED", reservations().single { it["id"] == created["id"] }["status"]!!.jsonPrimitive.content)
        screen.click("Editar").waitFor("Editar reserva").type("Título", "Mesa de 4").click("Guardar").waitFor("Reserva actualizada")
        assertEquals("Mesa de 4", reservations().single { it["id"]!!.jsonPrimitive.content == "rsv-cafe-1" }["title"]!!.jsonPrimitive.content)
        screen.click("Eliminar").waitFor("Reserva eliminada")
        assertEquals(listOf("Pedro Rojas"), reservations().map { it["customerName"]!!.jsonPrimitive.content })
    }

    private fun orderStatus(id: String) =
        server.records("biz-cafe-andes", "orders").single { it["id"]!!.jsonPrimitive.content == id }["status"]!!.jsonPrimitive.content

    @Test
    fun j16KitchenTicketsAdvanceByHandAndByTimeAndZonesAreKept() {
        val local = runBlocking {
            val token = ErpApi.login(server.baseUrl, "demo@teldarix.cl", "demo1234").accessToken
            val item = """{"productName":"Medialuna","quantity":3,"unitPriceCents":99000,"totalPriceCents":297000}"""
            ErpApi.apiMutation(server.baseUrl, token, "biz-cafe-andes", "POST", "/platform/erp/orders", """{"customerName":"Mesa 5","items":[$item]}""")
            server.records("biz-cafe-andes", "orders").last()["id"]!!.jsonPrimitive.content
        }
        val screen = register().click("Cocina").waitFor("Mesa 5 · pos · Pendiente")
        // The newest order comes first; the marketplace one moves through its marketplace.
        screen.click("Avanzar").waitFor("Mesa 5 · pos · Preparando")
        assertEquals("IN_PROGRESS", orderStatus(local))
        screen.click("Avanzar").waitFor("Ignacio Fuentes · rappi · Preparando")
        assertEquals("IN_PROGRESS", orderStatus("ord-cafe-1"))
        screen.click("Ignacio Fuentes · rappi · Preparando").waitFor("2 × Cappuccino")
        screen.click("Prioridad").waitFor("★ Mesa 5").click("Cancelar")
        repeat(100) { if (orderStatus(local) != "CANCELLED") Thread.sleep(20).also { screen.idle() } }
        assertEquals("CANCELLED", orderStatus(local))
        // Automatic step: a preparing order is ready once its time is up.
        KdsAutoSettings.update { it.copy(preparingMinutes = 0) }
        screen.check(1).waitFor("Ignacio Fuentes · rappi · Listo")
        assertEquals("READY", orderStatus("ord-cafe-1"))
        // Zones.
        fun zones() = server.records("biz-cafe-andes", "kdsZones")
        screen.click("Nueva zona").type("Nombre", "Parrilla").click("Guardar").waitFor("Parrilla · COCINA")
        screen.click("Desactivar").waitFor("Parrilla · COCINA (inactiva)")
        assertEquals("false", zones().single()["isActive"]!!.jsonPrimitive.content)
        screen.click("Editar").waitFor("Editar zona").type("Nombre", "Plancha").click("Guardar").waitFor("Plancha · COCINA")
        screen.click("Eliminar")
        repeat(100) { if (zones().isNotEmpty()) Thread.sleep(20).also { screen.idle() } }
        assertEquals(0, zones().size)
    }
}
