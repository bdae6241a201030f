package cl.teldarix.erp.velnevex

import erpserver.ErpServer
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
}
