package cl.teldarix.erp.velnevex

import android.os.Looper
import erpserver.ErpServer
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BusinessChoiceTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        closeApp()
        server.stop()
    }

    /**
     * A fresh launch, logged in with the demo account against this test's server and stopped at
     * the business picker.
     */
    private fun loggedIn(): Screen = Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl)
        .type("Correo", "demo@teldarix.cl").type("Contraseña", "demo1234").click("Ingresar").waitFor("Elige el negocio")

    private fun Screen.pin(digits: String): Screen {
        // Clearing first keeps the digits of an earlier wrong PIN on the same pad from prefixing
        // this one.
        click("Limpiar")
        digits.forEach { click(it.toString()) }
        return click("Confirmar")
    }

    /** Lets [seconds] of the app's clock pass (its delays run), then lets the calls they made finish. */
    private fun Screen.wait(seconds: Long): Screen {
        // idleFor moves the paused main looper's clock forward, running delayed tasks; the 50
        // rounds of 20 ms then give work on other threads about a second to post its results back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        repeat(50) { Thread.sleep(20); idle() }
        return this
    }

    @Test
    fun j5BusinessPinSalespersonPinAndRestore() {
        val screen = loggedIn().click("Pizzería Mar Azul").waitFor("Clave de acceso de Pizzería Mar Azul")
        // Business PIN 9999 is refused and 4321 opens the salesperson list; Diego's PIN 1111 is
        // refused and 3333 signs him in.
        screen.pin("9999").waitFor("PIN incorrecto")
        screen.pin("4321").waitFor("Caja: ¿quién atiende?").click("Diego Muñoz").waitFor("PIN de Diego Muñoz")
        screen.pin("1111").waitFor("PIN incorrecto")
        screen.pin("3333").waitFor("Cerrar sesión").waitFor("Diego Muñoz").waitFor("Pizzería Mar Azul")
        // The choice survives a restart.
        Screen(launchMain()).waitFor("Cerrar sesión").waitFor("Diego Muñoz").waitFor("Pizzería Mar Azul")
            // Management mode from the user chip.
            .click("Diego Muñoz").waitFor("Caja: ¿quién atiende?").click("Gerencia").waitFor("Gerencia")
    }

    @Test
    fun j5BusinessPinIsCheckedOfflineOnceVerified() {
        val screen = loggedIn().click("Pizzería Mar Azul").pin("4321").waitFor("Caja: ¿quién atiende?")
        screen.click("Cambiar negocio").waitFor("Elige el negocio")
        // Offline from here: the business PIN verified online above is still accepted, and any
        // other PIN is refused.
        server.online = false
        screen.click("Pizzería Mar Azul").pin("1234").waitFor("PIN incorrecto")
        screen.pin("4321").waitFor("Caja: ¿quién atiende?")
    }

    @Test
    fun j6DeviceRegistersAndSendsHeartbeat() {
        val screen = loggedIn().click("Café Andes").waitFor("Caja: ¿quién atiende?")
            .click("Valentina Soto").pin("1111").waitFor("Cerrar sesión")
        val sessions = server.records("biz-cafe-andes", "deviceSessions")
        assertEquals(1, sessions.size)
        assertEquals(DeviceManager.getDeviceId(), sessions[0]["deviceId"]!!.jsonPrimitive.content)
        // The first heartbeat goes out a minute (of real time) after the session is registered.
        repeat(70) { Thread.sleep(1000); screen.idle() }
        val beats = server.records("biz-cafe-andes", "deviceSessions")[0]["heartbeats"] as JsonArray
        assertEquals("0", beats.last().jsonObject["syncQueueSize"]!!.jsonPrimitive.content)
    }

    @Test
    fun j7QueuedOperationsReplayInOrderWhenServerAnswers() {
        val screen = loggedIn().click("Café Andes").waitFor("Caja: ¿quién atiende?").click("Gerencia").waitFor("Cerrar sesión")
        server.online = false
        val item = """{"productName":"Café","quantity":1,"unitPriceCents":199000,"totalPriceCents":199000}"""
        // Both orders are queued directly while the server is offline, without going through the
        // order screen.
        enqueueApiMutation("POST", "/platform/erp/orders", """{"customerName":"Primero","items":[$item]}""", "biz-cafe-andes", "Pedido 1")
        enqueueApiMutation("POST", "/platform/erp/orders", """{"customerName":"Segundo","items":[$item]}""", "biz-cafe-andes", "Pedido 2")
        screen.waitFor("2 operacion(es) pendiente(s) de sincronizar")
        server.online = true
        // On the next start the bootstrap reaches the server again and the queue is replayed after it.
        val again = Screen(launchMain()).waitFor("Cerrar sesión")
        // Up to 200 rounds of 20 ms, about 4 s, for the replay to empty the queue; once it is
        // empty the loop just counts out.
        repeat(200) { if (OutboxStore.pendingCount() > 0) Thread.sleep(20).also { again.idle() } }
        val names = server.records("biz-cafe-andes", "orders").map { it["customerName"]?.jsonPrimitive?.content }
        // Only the last two orders are compared, so records already in the seed don't matter.
        assertEquals(listOf("Primero", "Segundo"), names.takeLast(2))
        assertEquals(0, OutboxStore.pendingCount())
        // A second of app time lets the pending banner update before it is checked.
        again.wait(1)
        assertTrue(again.texts().none { "pendiente" in it })
    }
}
