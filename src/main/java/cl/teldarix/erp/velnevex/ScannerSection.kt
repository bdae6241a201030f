package cl.teldarix.erp.velnevex

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.delay

/** Dispositivos → Lector de códigos: connects the paired Netum scanner and shows its state and the last code read. */
@Composable
internal fun ScannerSection() {
    val connected = remember { mutableStateOf(NetumScannerManager.isConnected()) }
    val lastCode = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        while (true) {
            connected.value = NetumScannerManager.isConnected()
            delay(500)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Lector de códigos", fontWeight = FontWeight.Bold)
        Text(if (connected.value) "Lector conectado" else "Lector sin conexión", color = AppColors.textSecondary)
        if (lastCode.value.isNotBlank()) Text("Último código: ${lastCode.value}")
        Button(onClick = { connectScanner { lastCode.value = it } }) { Text("Conectar lector") }
    }
}

/**
 * The screen that waits for a code: a keyboard-style scanner's codes come through BarcodeScannerBridge, the
 * Netum scanner's through NetumScannerManager's receiver, which this screen becomes while it is shown.
 */
@Composable
internal fun ScannedCodeEffect(key: Any?, onCode: (String) -> Unit) {
    DisposableEffect(key) {
        BarcodeScannerBridge.setCallback(onCode)
        connectScanner(onCode)
        onDispose { BarcodeScannerBridge.setCallback(null) }
    }
}

/** The Netum SDK reads on its own thread; codes are handed on on the main thread. */
private fun connectScanner(onCode: (String) -> Unit) {
    val main = Handler(Looper.getMainLooper())
    NetumScannerManager.connectToScanner { code -> main.post { onCode(code) } }
}
