/*
 * Checks report export: the system print dialog, a PDF saved to Downloads through MediaStore, and
 * report lines sent to the paired thermal printer, plus how thermal lines fit columns to a width.
 * ReportExporter's private printing flag is read by reflection to see that a print job started.
 * down resets that flag, disconnects the printer and clears the noted print connection, so none of
 * them carries into the next test.
 */
package cl.teldarix.erp.velnevex

import android.content.ContentUris
import android.provider.MediaStore
import erpserver.ErpServer
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private lateinit var server: ErpServer
    /**
     * The field is static, so getBoolean and setBoolean pass null as the receiver.
     */
    private val printing = ReportExporter::class.java.getDeclaredField("printing").apply { isAccessible = true }

    @Before fun up() { server = startServer() }

    @After fun down() {
        printing.setBoolean(null, false)
        BluetoothPrinterManager.disconnect()
        PrintJobs.noteConnection(null)
        closeApp()
        server.stop()
    }

    @Test
    fun j39SalesReportPrintsSavesPdfAndGoesToThermalPrinter() {
        val screen = management(server).click("Informes").waitFor("Ventas recientes").waitFor("Ignacio Fuentes")
        // Imprimir: the report's HTML is loaded for the system print dialog, with no error shown.
        screen.click("Imprimir")
        assertTrue(printing.getBoolean(null))
        assertEquals(null, ShadowToast.getLatestToast())
        // Guardar PDF: a PDF goes to Downloads through MediaStore.
        // The first row the app's resolver inserts gets id 1; its output stream is this test's.
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val pdf = ByteArrayOutputStream()
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), pdf)
        screen.click("Guardar PDF").waitFor("PDF guardado en Descargas/Ventas recientes.pdf")
        // single also fails if the PDF step inserts more than one row.
        assertEquals("Ventas recientes.pdf", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // ISO-8859-1 keeps each byte as one char, so the %PDF header and the text can be searched.
        val text = pdf.toByteArray().toString(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF") && "Ignacio Fuentes" in text)
        // Imprimir en térmica: the report's lines reach the paired printer.
        pairPrinter()
        screen.click("Imprimir en térmica")
        var out = ""
        // Each pass runs the screen's pending work and drains the socket, for at most 200 passes
        // of 20 ms.
        repeat(200) { if ("Ignacio Fuentes" !in out) { Thread.sleep(20); screen.idle(); out += printed() } }
        assertTrue(out, "VENTAS RECIENTES" in out && "Ignacio Fuentes" in out)
        screen.waitFor("Informe impreso")
    }

    @Test
    fun thermalLinesShrinkTheWidestColumnToFitTheWidth() {
        val lines = ReportExportData("Stock", columns = listOf("Producto", "Stock"), rows = listOf(listOf("A".repeat(40), "12")))
            .toThermalLines(32)
        assertTrue(lines.all { it.length <= 32 })
        // The second column is as wide as its title "Stock", 5 chars, so the first shrinks from 40
        // to 32 - 1 - 5 = 26.
        assertEquals("Producto".padEnd(26) + " Stock", lines[4])
        // The rule under the titles spans the full width of 32.
        assertEquals("-".repeat(32), lines[5])
        assertEquals("A".repeat(26) + " 12", lines[6])
    }
}
