/*
 * Drives walk-in sales at the register through the UI. It covers a cash payment with a promotion,
 * emission and printing of the electronic document, a cart kept across restarts, an offline sale
 * queued in OutboxStore and replayed, and internal consumption by barcode. Results are checked
 * against the test server's sales and inventory records and against the printer's text. That text
 * arrives in pieces, so it is gathered by polling printed(). The pizzeria asks for a business
 * access key before the cashier PIN, which the register helper types.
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
class WalkInSaleTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        closeApp()
        server.stop()
    }

    /** Diego at Mar Azul's register (the business emits boletas). */
    private fun register(): Screen {
        val screen = Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl)
            .type("Correo", "demo@teldarix.cl").type("Contraseña", "demo1234").click("Ingresar").waitFor("Elige el negocio")
            .click("Pizzería Mar Azul")
        "4321".forEach { screen.click(it.toString()) }
        // 4321 is the business access key and 3333 is the cashier's PIN, both typed on the keypad.
        screen.click("Confirmar").waitFor("Caja: ¿quién atiende?").click("Diego Muñoz")
        "3333".forEach { screen.click(it.toString()) }
        // Waits for the product list, so a product can be clicked at once.
        return screen.click("Confirmar").waitFor("Cerrar sesión").click("Venta").waitFor("Carrito").waitFor("Coca-Cola 1,5 L")
    }

    /**
     * The most recent sale the server holds for the pizzeria, read again on every call.
     */
    private fun sale() =
        server.records("biz-mar-azul", "sales").last()

    @Test
    fun j8CashSaleWithPromotionIsEmittedPrintedAndListed() {
        val screen = register()
        pairPrinter()
        // Two bottles at $2.500 each make $5.000.
        screen.click("Coca-Cola 1,5 L").click("Coca-Cola 1,5 L").waitFor("Total: \$5.000")
        // Applying the promotion takes $1.000 off.
        screen.click("Aplicar").waitFor("Total: \$4.000")
        // 5000 paid against 4000 gives 1000 in change.
        screen.click("Cobrar").waitFor("Pago en Efectivo").type("CLP", "5000").waitFor("Vuelto: \$1.000").click("Confirmar pago")
        var receipt = ""
        // For up to 300 × 20 ms = 6 s, gathers printed text until both the product and the
        // document type appear.
        repeat(300) { if ("Coca-Cola" !in receipt || "BOLETA" !in receipt) { Thread.sleep(20); screen.idle(); receipt += printed() } }
        // One more second collects the rest of the receipt, which may still be arriving.
        repeat(100) { Thread.sleep(10); receipt += printed() }
        assertTrue(receipt, "BOLETA ELECTR" in receipt && "Coca-Cola 1,5 L" in receipt && "3403" in receipt)
        // The TrackID joins the sale id and folio 3403.
        screen.waitFor("Venta registrada · Boleta emitida · TrackID T-${sale()["id"]!!.jsonPrimitive.content}-3403").click("Aceptar")
        // $4.000 is stored as 400000 cents.
        assertEquals("400000", sale()["totalCents"]!!.jsonPrimitive.content)
        assertEquals("EFECTIVO", sale()["paymentMethod"]!!.jsonPrimitive.content)
        val coke = server.records("biz-mar-azul", "inventory").single { it["name"]!!.jsonPrimitive.content == "Coca-Cola 1,5 L" }
        // The stock drops by the two bottles sold.
        assertEquals(34.0, coke["stock"]!!.jsonPrimitive.content.toDouble(), 0.0)
        // The sale is among the day's sales in management.
        screen.click("Diego Muñoz").waitFor("Caja: ¿quién atiende?").click("Gerencia").click("Ventas").waitFor("1 ventas · \$4.000")
    }

    @Test
    fun j8CartSurvivesRestartAndOfflineSaleIsQueuedThenReplayed() {
        // The beer puts $2.900 in the cart.
        register().click("Cerveza artesanal 330 ml").waitFor("Total: \$2.900")
        // A new launch shows the same cart total, so the cart survives a restart.
        val again = Screen(launchMain()).waitFor("Cerrar sesión").click("Venta").waitFor("Total: \$2.900")
        server.online = false
        // A card payment while offline saves the sale locally and queues it.
        again.click("Tarjeta").click("Cobrar").waitFor("Venta guardada sin conexión")
        assertEquals(1, OutboxStore.pendingCount())
        server.online = true
        // The next start replays the sale and its emission.
        val third = Screen(launchMain()).waitFor("Cerrar sesión")
        // Waits up to 6 s for the replay to empty the outbox.
        repeat(300) { if (OutboxStore.pendingCount() > 0) Thread.sleep(20).also { third.idle() } }
        assertEquals(0, OutboxStore.pendingCount())
        assertEquals("290000", sale()["totalCents"]!!.jsonPrimitive.content)
        assertEquals("TARJETA", sale()["paymentMethod"]!!.jsonPrimitive.content)
        // The replay also emits the document, which receives folio 3403.
        assertEquals("3403", sale()["folio"]!!.jsonPrimitive.content)
    }

    @Test
    fun j9ConsumptionByBarcodeIsRecordedAndPrinted() {
        // Signs in at the café's register directly, since the register helper in this file opens
        // the pizzeria.
        val screen = Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl)
            .type("Correo", "demo@teldarix.cl").type("Contraseña", "demo1234").click("Ingresar").waitFor("Elige el negocio")
            .click("Café Andes").waitFor("Caja: ¿quién atiende?").click("Valentina Soto")
        "1111".forEach { screen.click(it.toString()) }
        screen.click("Confirmar").waitFor("Cerrar sesión").click("Consumo").waitFor("Código de barras")
        pairPrinter()
        screen.type("Código de barras", "7801234000025").waitFor("Leche entera 1 L")
        // Entering the same code again adds a second unit: 2 × 1490 = 2980.
        screen.type("Código de barras", "7801234000025").waitFor("Total: \$2.980")
        // The minus takes one off; the plus puts it back.
        screen.click("−").waitFor("Total: \$1.490").click("+").waitFor("Total: \$2.980")
        // An unknown code shows an error that names it, dismissed with Aceptar.
        screen.type("Código de barras", "0000000").waitFor("Ningún producto tiene el código 0000000").click("Aceptar")
        screen.click("Registrar consumo").waitFor("Consumo registrado correctamente")
        var receipt = ""
        // Uses the same printer polling as the cash sale.
        repeat(300) { if ("Leche entera" !in receipt) { Thread.sleep(20); screen.idle(); receipt += printed() } }
        repeat(100) { Thread.sleep(10); receipt += printed() }
        assertTrue(receipt, "CONSUMO - Consumo interno" in receipt && "Leche entera 1 L" in receipt)
        val sale = server.records("biz-cafe-andes", "sales").last()
        assertEquals("CONSUMO_INTERNO", sale["saleCategory"]!!.jsonPrimitive.content)
        // Two units at 1490 pesos make 2980, stored as 298000 cents.
        assertEquals("298000", sale["totalCents"]!!.jsonPrimitive.content)
    }
}
