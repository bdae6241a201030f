package cl.teldarix.erp.velnevex

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.ktor3.KtorNetworkFetcherFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Activa edge-to-edge antes de crear la vista.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // 🖥️ Modo inmersivo: oculta barras del sistema sin colapsar la
        // ventana.
        enableImmersiveMode()

        // 🖼️ Coil 3: registra KtorNetworkFetcher como loader global
        SingletonImageLoader.setSafe { _ ->
            ImageLoader.Builder(this).components {
                // Coil fetches network image URLs through Ktor with this loader.
                add(KtorNetworkFetcherFactory())
            }.build()
        }

        // Inicializa managers que requieren Context y Activity
        SessionManager.init(this)
        DeviceManager.init(this)
        BluetoothPrinterManager.init(this)
        BluetoothPrinterManager.setActivity(this)
        SumUpBridge.setActivity(this)
        NetumScannerManager.init(application)
        ReportExporter.init(this)
        ImagePickerBridge.init(this)
        // Widget Home Screen: guarda el Context.
        initWidgetContext(this)
        // 🖨️ Keep-alive de la impresora BT.
        PrintJobs.startKeepAlive()
        // 🔄 Auto-update: inicializa el actualizador de la app.
        initAppUpdater(this)
        // Reporta al servidor los errores no capturados (E-CRASH).
        installGlobalErrorReporter()

        // All managers above are initialized before App() first composes, so it can use them.
        setContent {
            App()
        }
    }

    /** Oculta barras del sistema; reaparecen temporalmente con un swipe. */
    private fun enableImmersiveMode() {
        @Suppress("DEPRECATION")
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Swiping shows the bars briefly, and they hide again without the app calling hide().
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /** Re-aplica immersive mode cada vez que la ventana recupera el foco. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can reappear while another window holds focus, so they are hidden again on return.
        if (hasFocus) enableImmersiveMode()
    }

    /** Teclas que ninguna vista tomó: las de un lector de códigos tipo teclado van a BarcodeScannerBridge. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        BarcodeScannerBridge.onKeyDown(keyCode, extractCharFromKeyEvent(androidx.compose.ui.input.key.KeyEvent(event))) ||
            super.onKeyDown(keyCode, event)

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // SumUp gets first claim on every result; a result it consumes never reaches super or the
        // image picker.
        if (!SumUpBridge.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
            // Resultado del selector de imágenes.
            ImagePickerBridge.handleActivityResult(requestCode, resultCode, data)
        }
    }
}
