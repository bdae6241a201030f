/*
 * Checks barcode input from two kinds of scanner: key events typed into the activity, and a bonded
 * Bluetooth device whose socket stream the app reads. It also checks how the shared bridge filters
 * repeats and unprintable characters. Both end-to-end tests sign in at the register against the
 * test server and wait on screen texts. BarcodeScannerBridge and NetumScannerManager are
 * process-wide objects, so the teardown resets them before closing the app and stopping the
 * server.
 */
package cl.teldarix.erp.velnevex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.view.KeyEvent
import erpserver.ErpServer
import java.io.PipedOutputStream
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private lateinit var server: ErpServer
    private var scannerInput: PipedOutputStream? = null

    @Before fun up() { server = startServer() }
    @After fun down() {
        // The bridge keeps its recent codes in the private list processed. Clearing it by
        // reflection stops a code delivered in one test from being dropped as a repeat in the
        // next.
        BarcodeScannerBridge.setCallback(null)
        (BarcodeScannerBridge::class.java.getDeclaredField("processed").apply { isAccessible = true }.get(BarcodeScannerBridge) as MutableList<*>).clear()
        // The end of the scanner's stream ends the Netum link.
        scannerInput?.close()
        // Waits up to 100 × 20 ms = 2 s for the link to drop before the activity is destroyed.
        repeat(100) { if (NetumScannerManager.isConnected()) Thread.sleep(20) }
        closeApp()
        server.stop()
    }

    /** A keyboard-style scanner typing [code] and Enter into the activity. */
    private fun Screen.scan(code: String): Screen {
        (code.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER).forEach { key ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            // Each digit becomes KEYCODE_0 plus its value, so the code may hold only digits. Each
            // key is sent down then up, and Enter, sent last, ends the code.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        idle()
        return this
    }

    @Test
    fun j34KeyboardScannerAddsToVentaAndConsumo() {
        // The same keyboard path feeds both the Venta cart and the Consumo barcode list.
        val screen = register(server).click("Venta").waitFor("Carrito").scan("7801234000025").waitFor("Total: \$1.490")
        screen.click("Consumo").waitFor("Código de barras").scan("7801234000032").waitFor("Medialuna")
    }

    @Test
    fun j34NetumScannerConnectedInDispositivosFeedsVenta() {
        // Connecting needs both Bluetooth permissions granted and the adapter enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        @Suppress("DEPRECATION")
        val adapter = BluetoothAdapter.getDefaultAdapter().apply { enable() }
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(device).setName("NETUM C750")
        // The scanner is present only as a bonded device carrying that name.
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // Bytes written to this feeder arrive on the socket's input stream. The teardown closes it
        // to end the link.
        val input = shadowOf(socket).inputStreamFeeder.also { scannerInput = it }
        val settings = management(server).click("Configuración").click("Dispositivos").click("Conectar lector").waitFor("Lector conectado")
        // Each code ends with CR LF, and the settings screen shows the last one read.
        input.write("7801234000063\r\n".toByteArray())
        // Signing out does not drop the Bluetooth link: the register then receives the next code.
        settings.waitFor("Último código: 7801234000063").click("Cerrar sesión")
        val sale = register(server).click("Venta").waitFor("Carrito")
        input.write("7801234000025\r\n".toByteArray())
        sale.waitFor("Total: \$1.490")
    }

    @Test
    fun aCodeIsNotDeliveredAgainWithinTheLastFifty() {
        val got = mutableListOf<String>()
        BarcodeScannerBridge.setCallback { got += it }
        fun scan(code: String) {
            // Characters go in as the second argument with key code 0, and Enter goes in as the
            // key code with no character.
            code.forEach { BarcodeScannerBridge.onKeyDown(0, it.code) }
            BarcodeScannerBridge.onKeyDown(KeyEvent.KEYCODE_ENTER, 0)
        }
        scan("111")
        // The second 111 comes while 111 is still among the recent codes, so it is not delivered.
        scan("111")
        (1..50).forEach { scan("code$it") }
        // Fifty other codes later, 111 has left the recent codes and is delivered again.
        scan("111")
        assertEquals(listOf("111") + (1..50).map { "code$it" } + "111", got)
    }

    @Test
    fun charactersOutsidePrintableAsciiAreIgnored() {
        val got = mutableListOf<String>()
        BarcodeScannerBridge.setCallback { got += it }
        // Tab (9), 233, DEL (127) and 31 fall outside printable ASCII and are dropped, which
        // leaves "78".
        listOf('7'.code, 9, 233, '8'.code, 127, 31).forEach { BarcodeScannerBridge.onKeyDown(0, it) }
        BarcodeScannerBridge.onKeyDown(KeyEvent.KEYCODE_ENTER, 0)
        assertEquals(listOf("78"), got)
    }
}
