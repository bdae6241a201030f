/*
 * Runs end-to-end management journeys against an ErpServer started for each test. The journeys
 * cover a marketplace order arriving with its alert, chime and printed kitchen ticket; a past sale
 * that is browsed, reprinted, voided and credited; orders that are created, advanced and
 * cancelled; a marketplace store that is closed and reopened; and the emission settings. The two
 * top-level helpers pair a simulated Bluetooth printer and read back, by reflection on
 * BluetoothPrinterManager's private socket, the bytes written to it. Each test checks both the
 * texts on screen and the records the server has stored, and down clears alert state, closes the
 * app and stops the server.
 */
package cl.teldarix.erp.velnevex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket

import org.robolectric.RuntimeEnvironment
import erpserver.ErpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** A Bluetooth printer paired with the app, whose socket output the test reads back. */
fun pairPrinter(address: String = "00:11:22:33:44:55") {
    // Permissions, adapter state and the stored address are all set here, so a test calls this
    // before the step that prints.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    // getDefaultAdapter is deprecated, and the suppression only silences that warning.
    @Suppress("DEPRECATION")
    BluetoothAdapter.getDefaultAdapter().enable()
    BluetoothPrinterManager.pairedPrinterAddress = address
}

/** What the app has written to the printer so far. */
fun printed(): String {
    // The socket field is private, so it is read by reflection. A null or non-socket value means
    // nothing has connected yet and gives an empty string.
    val field = BluetoothPrinterManager::class.java.getDeclaredField("persistentSocket").apply { isAccessible = true }
    val socket = field.get(BluetoothPrinterManager) as? BluetoothSocket ?: return ""
    // Robolectric's shadow socket exposes what the app wrote as a stream. Reading the available
    // bytes consumes them, so each call returns only what is new since the last call, and callers
    // append the results.
    val sink = shadowOf(socket).outputStreamSink
    val bytes = ByteArray(sink.available()).also { sink.read(it) }
    // ISO-8859-1 maps every byte to one char, so printer control bytes never fail to decode and
    // the text between them stays searchable.
    return String(bytes, Charsets.ISO_8859_1)
}

@RunWith(RobolectricTestRunner::class)
class MarketplaceAndEmissionTest {
    /**
     * lateinit because each test gets its own server from up.
     */
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        // Alert state is reset before the app closes, so an alert raised by the order test does
        // not carry into the next test.
        MarketplaceAlerts.reset()
        closeApp()
        server.stop()
    }


    @Test
    fun j12NewMarketplaceOrderAlertsRingsAndPrintsComanda() {
        val screen = management(server)
        pairPrinter()
        // The chime's sound plays through Robolectric's media player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // A Rappi order reaches the backend; the next bootstrap brings it.
        runBlocking {
            // The order is posted straight to the server API, outside the UI, so the app only sees
            // it once it refreshes.
            val token = ErpApi.login(server.baseUrl, "demo@teldarix.cl", "demo1234").accessToken
            // Amounts are in cents: 890000 per unit times quantity 2 gives the 1780000 total.
            val item = """{"productName":"Pizza napolitana","quantity":2,"unitPriceCents":890000,"totalPriceCents":1780000}"""
            ErpApi.apiMutation(server.baseUrl, token, "biz-cafe-andes", "POST", "/platform/erp/orders",
                """{"customerName":"Rosa Díaz","source":"rappi","items":[$item]}""")
        }
        // Actualizar starts the refresh, and both the alert headline and the marketplace order
        // label must appear.
        screen.click("Actualizar").waitFor("¡Llegó un nuevo pedido!").waitFor("Rappi · Pedido")
        // The comanda goes out to the printer with the order's lines.
        var comanda = ""
        // Polls at most 200 times at 20 ms, about four seconds, appending each drained chunk
        // because printed() consumes what it reads. Once the product is found, the remaining
        // passes do nothing.
        repeat(200) { if ("Pizza napolitana" !in comanda) { Thread.sleep(20); comanda += printed() } }
        // The collected output is the failure message, so a miss shows what was printed.
        assertTrue(comanda, "Pizza napolitana" in comanda)
        // The chime rings until the alert is acknowledged.
        val chime = Class.forName("cl.teldarix.erp.velnevex.PlayMarketplaceChime_androidKt").getDeclaredField("chimePlayer")
            .apply { isAccessible = true }
        // The player is read from a private static field, so get takes null. It must be non-null
        // while the alert waits for acknowledgement.
        assertTrue(chime.get(null) != null)
        screen.click("Entendido")
        // Polls up to 50 times at 20 ms for the dialog button to disappear before asserting.
        repeat(50) { if (screen.texts().any { it == "Entendido" }) Thread.sleep(20) }
        assertTrue(screen.texts().none { it == "Entendido" })
        // After acknowledgement the player field is null again.
        assertEquals(null, chime.get(null))
    }

    @Test
    fun j10RecentSalesByPeriodWithDetail() {
        // The period moves to the year and then back by one, where the seeded data holds three
        // sales. The dot in $20.055 is a thousands separator.
        val screen = management(server).click("Ventas").waitFor("Dia").click("Año").click("Anterior")
            .waitFor("3 ventas · \$20.055")
        // Opening one sale shows its detail, and both product lines must be listed before the
        // reprint.
        screen.click("Ignacio Fuentes · \$9.485").waitFor("Café en grano tostado").waitFor("Jugo natural de naranja 350 ml")
        // Reprint: the emission is looked up and the receipt goes to the printer.
        pairPrinter()
        screen.click("Reimprimir boleta").click("Reimprimir")
        // The printer's socket is read as it prints (its pipe holds 1 KB).
        var receipt = ""
        repeat(200) { if ("Jugo natural" !in receipt) { Thread.sleep(20); receipt += printed() } }
        assertTrue(receipt, "Jugo natural" in receipt && "Ignacio Fuentes" in receipt)
        // After the text is found, the socket keeps being drained for about a second, so the print
        // job is not stuck on the full 1 KB pipe while the success message is awaited.
        repeat(100) { Thread.sleep(10); printed() }
        // The folio in the message shows that the emission lookup succeeded.
        screen.waitFor("Boleta reimpresa · Folio 1202")
        screen.click("Cerrar")
        // Void: the sale is cancelled in the backend.
        screen.click("Anular venta").type("Motivo", "Error de cobro").type("RUT cliente", "11.111.111-1")
            .type("Nombre cliente", "Ignacio Fuentes").click("Quitar inventario").waitFor("Venta anulada")
        // single fails the test if zero or several stored sales belong to that customer.
        val sale = server.records("biz-cafe-andes", "sales").single { it["customerName"]?.jsonPrimitive?.content == "Ignacio Fuentes" }
        assertEquals("CANCELLED", sale["status"]!!.jsonPrimitive.content)
        screen.click("Entendido")
        // Credit note: the chosen line goes back into stock.
        screen.click("Nota de crédito").waitFor("Ingresar inventario").check(1).click("Ingresar inventario")
            .waitFor("Inventario ingresado: 1 producto(s)")
        val juice = server.records("biz-cafe-andes", "inventory").single { it["name"]?.jsonPrimitive?.content == "Jugo natural de naranja 350 ml" }
        // The stock is compared as a double with zero tolerance, so 19 and 19.0 both match but no
        // other value does.
        assertEquals(19.0, juice["stock"]!!.jsonPrimitive.content.toDouble(), 0.0)
        // Another period leaves them out.
        screen.click("Mes").waitFor("0 ventas · \$0")
    }

    @Test
    fun j11OrderCreatedAdvancedAndCancelled() {
        val screen = management(server).click("Pedidos").waitFor("Nuevo pedido").click("Nuevo pedido").waitFor("Crear pedido")
        // The product button's label gains a quantity suffix after the first click, so the second
        // click targets the new label. Two units at 99000 cents give the stored 198000, shown as
        // $1.980.
        screen.type("Cliente", "Juan Soto").click("+ Medialuna · \$990").click("+ Medialuna · \$990 (x1)").click("Crear pedido")
            .waitFor("Pedido creado")
        screen.waitFor("Juan Soto")
        // The local function re-reads the server on each call, so each assertion sees the state
        // after the latest click.
        fun stored() = server.records("biz-cafe-andes", "orders").single { it["customerName"]?.jsonPrimitive?.content == "Juan Soto" }
        assertEquals("198000", stored()["totalCents"]!!.jsonPrimitive.content)
        // The newest order is listed first: pending -> paid.
        screen.click("Avanzar").waitFor("Pedido → Pagado").waitFor("Pagado · \$1.980")
        assertEquals("PAID", stored()["status"]!!.jsonPrimitive.content)
        screen.click("Cancelar").waitFor("Pedido cancelado").waitFor("Cancelado · \$1.980")
        assertEquals("CANCELLED", stored()["status"]!!.jsonPrimitive.content)
        // A delivery order skips the paid step and is cancelled with a reason.
        screen.click("Avanzar").waitFor("Uber → En preparación")
        assertEquals("IN_PROGRESS", server.records("biz-cafe-andes", "orders").first { it["id"]!!.jsonPrimitive.content == "ord-cafe-1" }["status"]!!.jsonPrimitive.content)
        // A delivery cancellation asks for a reason in its own dialog before it is confirmed.
        screen.click("Cancelar").waitFor("Cancelar pedido de delivery").type("Motivo", "Sin repartidor").click("Confirmar cancelación")
            .waitFor("Pedido cancelado")
        assertEquals("CANCELLED", server.records("biz-cafe-andes", "orders").first { it["id"]!!.jsonPrimitive.content == "ord-cafe-1" }["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun j11UberEatsStoreClosedAndOpened() {
        val screen = Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl)
            .type("Correo", "demo@teldarix.cl").type("Contraseña", "demo1234").click("Ingresar").waitFor("Elige el negocio")
            .click("Pizzería Mar Azul")
        "4321".forEach { screen.click(it.toString()) }
        // The four clicks before Confirmar enter the business PIN on the on-screen keypad. The
        // cashier prompt then asks who attends, and Gerencia opens management.
        screen.click("Confirmar").waitFor("Caja: ¿quién atiende?").click("Gerencia").click("Pedidos")
            .waitFor("Pizzería Mar Azul · Uber Eats: ACTIVE").click("Cerrar tienda")
            .waitFor("Uber Eats aceptó la solicitud para Pizzería Mar Azul · Uber Eats.").waitFor("Uber Eats: OFFLINE")
        // single() fails unless the business has exactly one store record.
        fun status() = server.records("biz-mar-azul", "uberEatsStores").single()["status"]!!.jsonPrimitive.content
        assertEquals("OFFLINE", status())
        screen.click("Abrir tienda").waitFor("Uber Eats: ONLINE")
        assertEquals("ONLINE", status())
    }

    @Test
    fun j13EmissionSettingsShowTheBusinessCapacityAndMode() {
        val screen = management(server).click("Emisión").waitFor("Emisión SII").waitFor("Emite Boleta")
        // Once the section has loaded, the app-wide emission mode must be the certificate mode.
        assertEquals(EmissionSettings.MODE_CERT, EmissionSettings.mode)
        screen.waitFor("Solo boletas habilitadas en Nueva venta").waitFor("RUT y certificado PFX configurados (estado: ACTIVO)")
    }
}
