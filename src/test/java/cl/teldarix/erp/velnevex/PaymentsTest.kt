/*
 * Exercises payment terminal setup and card charging against an ErpServer started for each test.
 * Stored terminal records are checked by position and through their config objects. The record
 * helpers re-read the paymentTerminals collection on each call, so index 0 is the terminal the
 * server starts with and later indexes follow the order of addition. answerSumUp stands in for the
 * user on SumUp's screen: it waits for the app to start an activity for result, builds SumUp's
 * activity from that intent and passes its result back to the app's activity. down logs out of
 * SumUp after closing the app and stopping the server.
 */
package cl.teldarix.erp.velnevex

import android.app.Activity
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpActivity
import erpserver.ErpServer
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        closeApp()
        server.stop()
        // The SDK's sign-in belongs to SumUpAPI rather than to the app or the server, so it is
        // ended separately.
        SumUpAPI.logout()
    }

    private fun terminals() = server.records("biz-cafe-andes", "paymentTerminals")
    /**
     * The !! on a missing key fails the test with a NullPointerException instead of an assertion
     * message.
     */
    private fun field(index: Int, key: String) = terminals()[index][key]!!.jsonPrimitive.content
    private fun config(index: Int, key: String) = terminals()[index]["config"]!!.jsonObject[key]!!.jsonPrimitive.content

    /** SumUp's screen answers the request the app started, and its result goes back to MainActivity. */
    private fun answerSumUp(screen: Screen) {
        val main: Activity = screen.activity
        // Waits until the app has asked to start an activity for a result. peek leaves the request
        // in place for the next line to take.
        screen.until { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        // The SumUp activity is built from the same intent, and its result code and data are read
        // right after create and relayed to the app.
        val sumUp = Robolectric.buildActivity(SumUpActivity::class.java, started.intent).create().get()
        shadowOf(main).receiveResult(started.intent, shadowOf(sumUp).resultCode, shadowOf(sumUp).resultIntent)
        screen.idle()
    }

    private fun terminalSettings() = management(server).click("Configuración").click("Terminales").waitFor("Transbank Caja 1")

    @Test
    fun j29TerminalsAreAddedLinkedAndSumUpSignsIn() {
        val screen = terminalSettings()
        screen.click("Transbank").type("Puerto serial", "/dev/ttyS1").type("Código comercio (opcional)", "597012345678")
            .click("Agregar").waitFor("Terminal Transbank agregada")
        assertEquals("/dev/ttyS1", config(1, "port"))
        assertEquals("597012345678", config(1, "commerceCode"))

        // Listar terminales asks the server for the account's terminals, and the test server
        // reports two, one of which is picked and linked.
        screen.click("Mercado Pago").type("MP Access Token", "APP_USR-cafe-andes").type("Store ID (obligatorio para PDV)", "47792478")
            .click("Listar terminales").waitFor("2 terminal(es) detectado(s).").click("GERTEC_MP35P__8701012345")
            .click("Vincular").waitFor("Terminal Mercado Pago agregada.")
        assertEquals("mercadopago", field(2, "provider"))
        assertEquals("GERTEC_MP35P__8701012345", config(2, "terminalId"))
        // The linked terminal stores PDV as its operating mode, the mode for which the store ID
        // field is marked as required.
        assertEquals("PDV", config(2, "operatingMode"))

        // Saving, then Activar and then Abrir SumUp each launch SumUp's activity, so answerSumUp
        // follows each of the last two clicks.
        screen.click("SumUp / datáfono").type("Affiliate Key SumUp", "sup_afk_demo").click("Guardar").waitFor("Terminal SumUp agregada.")
            .waitFor("SumUp Reader — SumUp / datáfono").click("Activar")
        answerSumUp(screen)
        screen.waitFor("Sesión SumUp iniciada.").click("Abrir SumUp")
        answerSumUp(screen)
        screen.waitFor("Lector SumUp conectado.").waitFor("Listo para cobrar")
        assertEquals("sup_afk_demo", config(3, "affiliateKey"))
        // Priorities are stored as strings and match the four terminals' positions, 0 through 3.
        assertEquals(listOf("0", "1", "2", "3"), terminals().map { it["priority"]!!.jsonPrimitive.content })
    }

    @Test
    fun j29TerminalIsTurnedOffAndMovedDownTheFallbackOrder() {
        val screen = terminalSettings().click("Transbank").type("Puerto serial", "COM5").click("Agregar").waitFor("Terminal Transbank agregada")
        // The first terminal cannot move up.
        screen.click("Sube")
        // Sube on the top terminal leaves the order as it was.
        assertEquals("Transbank Caja 1", field(0, "label"))
        // check(0) toggles the first terminal's switch, which turns it off.
        screen.check(0).waitFor("Estado de terminal actualizado.")
        assertEquals("false", field(0, "enabled"))
        // Baja moves the first terminal below the one just added, and both priorities are
        // rewritten to 0 and 1.
        screen.click("Baja").waitFor("Orden actualizado.")
        assertEquals(listOf("Transbank POS" to "0", "Transbank Caja 1" to "1"), terminals().map { it["label"]!!.jsonPrimitive.content to it["priority"]!!.jsonPrimitive.content })
        // Back in the section, the list comes in that order.
        val again = Screen(launchMain()).waitFor("Cerrar sesión").click("Configuración").click("Terminales").waitFor("Transbank Caja 1")
        // indexOf compares the first occurrence of each label among the screen's texts.
        assertEquals(true, again.texts().indexOf("Transbank POS") < again.texts().indexOf("Transbank Caja 1"))
    }

    @Test
    fun j29MercadoPagoRefusesAnUnknownAccountToken() {
        // An access token that the test server does not know is refused as soon as terminals are
        // listed.
        val screen = terminalSettings().click("Mercado Pago").type("MP Access Token", "APP_USR-otro").click("Listar terminales")
            .waitFor("Token de Mercado Pago inválido")
        // until waits for the dialog title to disappear after Cancelar.
        screen.click("Cancelar").until { screen.texts().none { "Agregar terminal Mercado Pago" in it } }
    }

    @Test
    fun j30CardPaymentThroughSumUpCreatesTheSaleOnlyWhenApproved() {
        val screen = register(server).click("Venta").waitFor("Carrito").waitFor("Medialuna")
        fun sales() = server.records("biz-cafe-andes", "sales")
        val before = sales().size
        // Sign-in is started directly through the bridge with an empty callback, instead of
        // through the settings screen.
        SumUpBridge.startLogin("sup_afk_demo") { _, _ -> }
        answerSumUp(screen)
        // Signed in but with no reader linked, SumUp declines and no sale is made.
        screen.click("Medialuna").click("Tarjeta").click("Cobrar")
        answerSumUp(screen)
        screen.waitFor("Lector no conectado").click("Aceptar")
        // sales() re-reads the server, so an unchanged count shows that the declined charge
        // created no sale.
        assertEquals(before, sales().size)
        // Opening the reader page connects a reader, after which the same Cobrar succeeds.
        SumUpBridge.openReaderPage { _, _ -> }
        answerSumUp(screen)
        screen.click("Cobrar")
        answerSumUp(screen)
        screen.waitFor("Venta registrada")
        assertEquals(before + 1, sales().size)
        // The newest sale is last and records the card payment method.
        assertEquals("TARJETA", sales().last()["paymentMethod"]!!.jsonPrimitive.content)
    }
}
