/*
 * End-to-end checks of the team and administration screens: customer points, attendance, employee
 * data and PINs, the business access key, and workday close, open and shift change. Each one is
 * driven through the UI on Robolectric and checked against the test server's records for the café
 * business. Records come from server.records(business, collection) as JSON objects, and their
 * values are compared as strings. until and waitFor poll, because writes reach the server
 * asynchronously. Offline cases set server.online to false, check what OutboxStore holds, then
 * launch the activity again with the server back and wait for the outbox to empty.
 */
package cl.teldarix.erp.velnevex

import erpserver.ErpServer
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
class TeamTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        closeApp()
        server.stop()
    }



    @Test
    fun j28PointsProgramSavedAndACustomersPointsAdjusted() {
        // single() requires exactly one customer record, whose loyaltyPoints is read as text.
        fun points() = server.records("biz-cafe-andes", "customers").single()["loyaltyPoints"]!!.jsonPrimitive.content
        // The customer starts with 94 points.
        val screen = management(server).click("Clientes").waitFor("Ignacio Fuentes · 94 Puntos")
        // The first checkbox on screen turns the points program on before its rate is saved.
        screen.check(0).type("Puntos por venta", "10").click("Guardar programa").waitFor("Programa guardado")
        // Reads the saved program back through the API with a fresh login, independent of what the
        // screen shows.
        val info = runCatching { kotlinx.coroutines.runBlocking {
            val login = ErpApi.login(server.baseUrl, "demo@teldarix.cl", "demo1234")
            ErpApi.fetchBusinesses(server.baseUrl, login.accessToken).single { it.stableId == "biz-cafe-andes" }.customerPointsProgram
        } }.getOrThrow()
        assertEquals(true, info!!.enabled)
        assertEquals(10, info.pointsPerSale)
        // 94 + 6 = 100, and until polls the server because the adjustment is saved asynchronously.
        screen.type("Puntos a sumar", "6").click("Ajustar puntos").waitFor("Puntos ajustados").until { points() == "100" }
        screen.waitFor("Ignacio Fuentes · 100 Puntos")
        // Points never go below zero.
        screen.type("Puntos a sumar", "-500").click("Ajustar puntos").waitFor("El cliente no tiene puntos suficientes")
        assertEquals("100", points())
    }

    @Test
    fun j26AttendanceMarkedInAndOutAndOfflineUntilSent() {
        // All attendance records of one salesperson, in the order the server holds them.
        fun marks(id: String) = server.records("biz-cafe-andes", "attendance").filter { it["salespersonId"]!!.jsonPrimitive.content == id }
        val screen = register(server).click("Equipo").waitFor("Camila Rojas · Fuera de turno")
        // click takes the first Marcar entrada on screen, which the record check shows belongs to
        // sp-cafe-3.
        screen.click("Marcar entrada").waitFor("Camila Rojas · En turno")
        assertEquals("CHECKED_IN", marks("sp-cafe-3").single()["status"]!!.jsonPrimitive.content)
        // The first Marcar salida on screen checks sp-cafe-1 out.
        screen.click("Marcar salida").waitFor("Valentina Soto · Fuera de turno")
        assertEquals("CHECKED_OUT", marks("sp-cafe-1").single()["status"]!!.jsonPrimitive.content)
        // Offline the mark shows at once and is sent when the app starts again.
        server.online = false
        // Offline, the screen updates at once and the mark waits in the outbox.
        screen.click("Marcar entrada").waitFor("Marcado sin conexión").waitFor("Valentina Soto · En turno")
        server.online = true
        // A new launch with the server back sends the queued mark.
        val again = Screen(launchMain()).waitFor("Cerrar sesión")
        again.until { OutboxStore.pendingCount() == 0 }
        // The offline check-in arrives after the earlier check-out.
        assertEquals(listOf("CHECKED_OUT", "CHECKED_IN"), marks("sp-cafe-1").map { it["status"]!!.jsonPrimitive.content })
    }

    @Test
    fun j27EmployeeDataPinAndBusinessAccessPinTakeEffectAtTheDoor() {
        // The sp-cafe-1 salesperson record, read again on each call.
        fun valentina() = server.records("biz-cafe-andes", "salespeople").single { it["id"]!!.jsonPrimitive.content == "sp-cafe-1" }
        val screen = management(server).click("Configuración").waitFor("Clave de acceso del negocio")
        screen.click("Configurar").waitFor("Guardar datos").type("Nombre", "Valentina Soto Ruiz").click("Guardar datos")
            .until { valentina()["name"]!!.jsonPrimitive.content == "Valentina Soto Ruiz" }
        screen.waitFor("Valentina Soto Ruiz · EMPLOYEE").click("Configurar").waitFor("Cambiar PIN (4-8 digitos)")
        // Removing the PIN leaves the record's pin missing or empty.
        screen.click("QUITAR PIN").until { valentina()["pin"]?.jsonPrimitive?.content.isNullOrEmpty() }
        screen.waitFor("PIN eliminado").click("Configurar").waitFor("Crear PIN (4-8 digitos)")
        "5050".forEach { screen.click(it.toString()) }
        // The new PIN is typed on the on-screen keypad, once to create it and once to confirm it.
        screen.click("CONFIGURAR PIN").waitFor("Confirmar PIN")
        "5050".forEach { screen.click(it.toString()) }
        // The confirmed PIN reaches the server as 5050.
        screen.click("CONFIRMAR").until { valentina()["pin"]!!.jsonPrimitive.content == "5050" }
        // The business access key also has to be entered twice with the same value.
        screen.type("Nueva clave", "2468").type("Repetir clave", "2468").click("Guardar clave").waitFor("Clave guardada")
        // At the door: the business now asks for its new key, and Valentina's new PIN opens the register.
        screen.click("Cerrar sesión").waitFor("Ingresar").type("Correo", "demo@teldarix.cl").type("Contraseña", "demo1234")
            .click("Ingresar").waitFor("Elige el negocio").click("Café Andes").waitFor("Clave de acceso de Café Andes")
        "2468".forEach { screen.click(it.toString()) }
        // The business asks for its new access key before the cashier list, and the renamed
        // employee's new PIN then opens the register.
        screen.click("Confirmar").waitFor("Caja: ¿quién atiende?").click("Valentina Soto Ruiz")
        "5050".forEach { screen.click(it.toString()) }
        screen.click("Confirmar").waitFor("Cerrar sesión")
    }

    @Test
    fun j25WorkdayClosedWithItsCashCountThenOpenedAgain() {
        fun workdays() = server.records("biz-cafe-andes", "workdays")
        val screen = register(server).click("Jornada").waitFor("Cuadre de Caja")
        // Medialunas counted at the close: the stock takes the count.
        screen.type("Conteo Medialuna", "5")
        // Cash is typed in pesos and stored in cents, so 1 becomes closingCashCents 100.
        screen.type("Efectivo contado", "1").click("Cerrar Turno").waitFor("Cerrar turno de caja?").click("Confirmar cierre")
            .until { workdays().single { it["id"]!!.jsonPrimitive.content == "wd-cafe-2" }["status"]!!.jsonPrimitive.content == "CLOSED" }
        assertEquals("100", workdays().single { it["id"]!!.jsonPrimitive.content == "wd-cafe-2" }["closingCashCents"]!!.jsonPrimitive.content)
        // The counted 5 replaces the stock of inv-cafe-3.
        screen.until { server.records("biz-cafe-andes", "inventory").single { it["id"]!!.jsonPrimitive.content == "inv-cafe-3" }["stock"]!!.jsonPrimitive.content.toDouble() == 5.0 }
        // The missing cash is recorded as an expense, the amount positive.
        screen.until { server.records("biz-cafe-andes", "financeEntries").any { it["category"]?.jsonPrimitive?.content == "AJUSTE_CAJA" } }
        // single() requires exactly one cash adjustment entry.
        val entry = server.records("biz-cafe-andes", "financeEntries").single { it["category"]?.jsonPrimitive?.content == "AJUSTE_CAJA" }
        assertEquals("EXPENSE", entry["type"]!!.jsonPrimitive.content)
        assertTrue(entry["amountCents"]!!.jsonPrimitive.content.toLong() > 0)
        screen.waitFor("No hay jornada abierta").type("Efectivo inicial", "40000").click("Abrir jornada").waitFor("Jornada abierta desde")
        // The 40000 pesos typed at opening become 4000000 cents.
        assertEquals("4000000", workdays().single { it["status"]!!.jsonPrimitive.content == "OPEN" }["openingCashCents"]!!.jsonPrimitive.content)
        // A shift change closes it with the cash handed over and opens the next with that cash.
        screen.type("Efectivo que se entrega", "45000").type("Nota de entrega", "Turno tarde").click("Cambio de turno")
            .until { workdays().any { it["status"]!!.jsonPrimitive.content == "OPEN" && it["openingCashCents"]!!.jsonPrimitive.content == "4500000" } }
        // After the count close and the shift change, three workdays are closed in all.
        assertEquals(3, workdays().count { it["status"]!!.jsonPrimitive.content == "CLOSED" })
    }

    @Test
    fun workdayOpenedOfflineIsQueuedAndOpenedWhenTheServerAnswers() {
        fun workdays() = server.records("biz-cafe-andes", "workdays")
        val screen = register(server).click("Jornada").waitFor("Cuadre de Caja")
        // Closes the open workday first, so a new one can be opened.
        screen.type("Efectivo contado", "50000").click("Cerrar Turno").waitFor("Cerrar turno de caja?").click("Confirmar cierre")
            .waitFor("No hay jornada abierta")
        server.online = false
        // With the server offline, the open is queued as exactly one outbox entry.
        screen.type("Efectivo inicial", "30000").click("Abrir jornada").until { OutboxStore.pendingCount() == 1 }
        // A start while the server is still away tries it and keeps it queued.
        val offline = Screen(launchMain()).waitFor("Cerrar sesión")
        // Gives the offline launch about 1 s (50 × 20 ms) to try the queue, which must still hold
        // one entry.
        repeat(50) { Thread.sleep(20); offline.idle() }
        assertEquals(1, OutboxStore.pendingCount())
        server.online = true
        val again = Screen(launchMain()).waitFor("Cerrar sesión")
        again.until { OutboxStore.pendingCount() == 0 }
        // The replayed open carries 30000 pesos as 3000000 cents.
        assertEquals("3000000", workdays().single { it["status"]!!.jsonPrimitive.content == "OPEN" }["openingCashCents"]!!.jsonPrimitive.content)
    }
}
