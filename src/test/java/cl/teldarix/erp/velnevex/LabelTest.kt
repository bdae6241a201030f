package cl.teldarix.erp.velnevex

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import erpserver.ErpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tall screen, so the designer is on it whatever sections the Dispositivos tab shows above it. */
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class LabelTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        BluetoothPrinterManager.disconnect()
        PrintJobs.noteConnection(null)
        closeApp()
        server.stop()
    }

    private fun labels(): Screen = management(server).click("Configuración").click("Dispositivos").waitFor("Etiquetas")
        .also { pairPrinter() }

    /** What reaches the printer once a sticker (ending in PRINT) has gone out. */
    private fun sticker(screen: Screen): String {
        var out = ""
        repeat(200) { if ("PRINT 1,1" !in out) { Thread.sleep(20); screen.idle(); out += printed() } }
        return out
    }

    /** Drags the designer element showing [text] by (dx, dy) pixels, as a finger does, in [moves] moves. */
    private fun drag(screen: Screen, text: String, dx: Float, dy: Float, moves: Int = 4) {
        val content = screen.activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root = (content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest
        fun find(n: SemanticsNode): SemanticsNode? =
            n.takeIf { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
                ?: n.children.firstNotNullOfOrNull { find(it) }
        val at = find(root.semanticsOwner.unmergedRootSemanticsNode)!!.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) {
            val ev = MotionEvent.obtain(t, t + step * 20L, action, at.x + dx * step / moves, at.y + dy * step / moves, 0)
            screen.activity.dispatchTouchEvent(ev)
            ev.recycle()
            screen.idle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        (1..moves).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, moves)
    }

    /** The "x,y" of the TEXT line that prints [text]. */
    private fun position(tspl: String, text: String): String =
        Regex("""TEXT (\d+,\d+),"\d",0,1,1,"${Regex.escape(text)}"""").find(tspl)!!.groupValues[1]

    @Test
    fun j33TestStickerPrintsTsplFromDevices() {
        val screen = labels().click("Imprimir etiqueta de prueba")
        val tspl = sticker(screen)
        assertTrue(tspl, tspl.startsWith("SIZE 40 mm,30 mm\nGAP 2 mm,0\nDIRECTION 0\nCLS\n"))
        assertTrue(tspl, "TEXT 16,32,\"2\",0,1,1,\"Prueba 40mm\"\nPRINT 1,1" in tspl)
    }

    @Test
    fun j33DraggedElementPrintsWhereItWasLeft() {
        val screen = labels()
        // Far past the corner: the name (30 × 6 mm) stops at the label's edge, 40 × 30 mm.
        drag(screen, "Producto", 2000f, 2000f)
        val tspl = sticker(screen.click("Imprimir etiqueta"))
        assertEquals("80,192", position(tspl, "Producto"))
        assertEquals("16,80", position(tspl, "$1.990"))
    }

    @Test
    fun dragSnapsToTheMillimetreGridAndUndoPutsItBack() {
        val screen = labels()
        drag(screen, "$1.990", 37f, 0f)
        val (x, y) = position(sticker(screen.click("Imprimir etiqueta")), "$1.990").split(",").map { it.toInt() }
        // Whole millimetres (8 dots each) to the right of where it was, on the same line.
        assertTrue("x=$x", x > 16 && x % 8 == 0)
        assertEquals(80, y)
        val tspl = sticker(screen.click("Deshacer").click("Imprimir etiqueta"))
        assertEquals("16,80", position(tspl, "$1.990"))
        // A slow drag, each move a quarter of a millimetre, still adds up to whole millimetres.
        drag(screen, "$1.990", 0f, 40f, moves = 40)
        val slow = position(sticker(screen.click("Imprimir etiqueta")), "$1.990").split(",").map { it.toInt() }
        assertTrue("y=${slow[1]}", slow[0] == 16 && slow[1] > 80 && slow[1] % 8 == 0)
    }

    @Test
    fun elementListBecomesTsplCommands() {
        val tspl = TsplPrinter.formatStickerFromElements(listOf(
            StickerElement(1, StickerElementType.NAME, "Café \"Andes\" de grano entero tostado", 2.5f, 1f, 30),
            StickerElement(2, StickerElementType.PRICE, "", 2f, 12f, 20),
            StickerElement(3, StickerElementType.BARCODE, "7801234567890", 2f, 18f, 20, 30f, 10f, false),
        ), 50, 30).toString(Charsets.UTF_8)
        assertEquals("""
            SIZE 50 mm,30 mm
            GAP 2 mm,0
            DIRECTION 0
            CLS
            SET TEAR OFF
            TEXT 20,8,"3",0,1,1,"Cafe 'Andes' de gr.."
            TEXT 16,96,"2",0,1,1,"${'$'}0"
            BARCODE 16,144,"128",80,0,0,2,2,"7801234567890"
            PRINT 1,1
        """.trimIndent() + "\n", tspl)
    }
}
