/*
 * Exercises Bluetooth pairing and the use of a receipt printer and a scale, under Robolectric
 * shadows. Setup grants the Bluetooth permissions, enables the default adapter and registers two
 * named bonded devices, which the Dispositivos dialog then lists. Teardown resets the boleta print
 * settings and drops both connections before the app closes. Printer output is read with
 * printed(), and scale input is written into the scale socket's shadow stream.
 */
package cl.teldarix.erp.velnevex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import erpserver.ErpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private lateinit var server: ErpServer

    @Before fun up() {
        server = startServer()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter().apply { enable() }
        val printer = adapter.getRemoteDevice("00:11:22:33:44:66").also { shadowOf(it).setName("Printer PT-210") }
        val scale = adapter.getRemoteDevice("00:11:22:33:44:77").also { shadowOf(it).setName("Balanza HX711") }
        // Setting the bonded set is what makes both devices appear as Pareado in j36.
        shadowOf(adapter).setBondedDevices(setOf(printer, scale))
    }

    @After fun down() {
        // The print settings are put back while the app's storage is still this test's.
        PrintSettings.setPrinter(PrintJobType.BOLETA, "", "")
        // 80 mm is the width restored after j32 switches to 60 mm.
        PrintSettings.setWidth(PrintJobType.BOLETA, 80f)
        BluetoothPrinterManager.disconnect()
        BluetoothPrinterManager.disconnectScale()
        closeApp()
        server.stop()
    }

    private fun devices() = management(server).click("Configuración").click("Dispositivos").waitFor("Vincular impresora")

    private fun pair(screen: Screen, button: String, name: String) =
        screen.click(button).waitFor("Buscar dispositivos").click(name).click("Vincular").waitFor("Vinculado: $name").click("Listo")

    @Test
    fun j32PrinterIsPairedConnectedAndPrintsTheTestReceiptAndOpensTheDrawer() {
        val dialog = devices().click("Vincular impresora").waitFor("Buscar dispositivos")
        // Each scan stops after ten seconds, a retried one too, and the retry button comes back.
        dialog.waitFor("Reintentar", 15_000).click("Reintentar").until { "Reintentar" !in dialog.texts() }.waitFor("Reintentar", 15_000)
        val screen = dialog.click("Printer PT-210").click("Vincular").waitFor("Vinculado: Printer PT-210").click("Listo")
            .waitFor("Printer PT-210 · conectada")
        assertEquals("00:11:22:33:44:66", PrintSettings.boleta.printerAddress)
        screen.click("Imprimir prueba")
        var out = ""
        // out keeps every read, so a match can span several calls to printed().
        screen.until { out += printed(); "Item de prueba" in out }
        assertTrue(out, "DOCUMENTO INTERNO" in out && "Cliente prueba" in out)
        screen.click("Abrir gaveta").waitFor("Gaveta abierta")
        // Waits for the drawer-opening byte sequence to appear in the printer output.
        screen.until { out += printed(); "\u001Bp\u0000\u0019\u00FA" in out }
        // The paper width sets the columns of the receipt.
        screen.click("60 mm").waitFor("Boleta: 60 mm · 32 columnas")
    }

    @Test
    fun j35ScaleWeightIsReadFromItsLinkAndShownWhereAWeightedItemIsSold() {
        val screen = pair(devices(), "Vincular balanza", "Balanza HX711")
        screen.until { BluetoothPrinterManager.isScaleConnected() }
        val socket = BluetoothPrinterManager::class.java.getDeclaredField("scaleSocket").apply { isAccessible = true }
            .get(BluetoothPrinterManager) as BluetoothSocket
        shadowOf(socket).inputStreamFeeder.apply { write("ST,GS,+1.250kg\r\n".toByteArray()); flush() }
        // The line +1.250kg is read as 1250 g.
        screen.waitFor("Peso: 1250 g")
        // Valentina at the register sells coffee by weight.
        screen.click("Camila Rojas").waitFor("Caja: ¿quién atiende?").click("Valentina Soto")
        "1111".forEach { screen.click(it.toString()) }
        screen.click("Confirmar").waitFor("Cerrar sesión").click("Venta").waitFor("Carrito")
            .click("Café en grano tostado").waitFor("Balanza: 1250 g")
    }

    @Test
    fun j36BondedDevicesAreListedByTheirKind() {
        devices().waitFor("Printer PT-210 · PRINTER · Pareado").waitFor("Balanza HX711 · SCALE · Pareado")
    }

    @Test
    fun weightLinesOfEachScaleFormatBecomeGrams() {
        // 0.0125 kg is 12.5 g and gives 12. 61,28 has no unit and becomes 6128, so the comma is
        // dropped rather than read as a decimal point. Values in kg are multiplied by 1000.
        mapOf("ST,GS,+0.0125kg" to 12, "Weight: 2.5 kg" to 2500, "W:740g" to 740, "61,28" to 6128, "NET 3kg" to 3000)
            .forEach { (line, grams) ->
                BluetoothPrinterManager.parseWeightLine(line)
                // The line doubles as the assertion message, so a failure names the format that
                // broke.
                assertEquals(line, grams, BluetoothPrinterManager.lastWeightGrams)
            }
    }
}
