/*
 * Shows a modal dialog that gathers devices of one BtDeviceType, lets the user pick one, pairs it
 * through BluetoothPrinterManager and hands it back through onPaired. All state lives in
 * remembered Compose variables. startBtScan fills devices from wired targets and, when Bluetooth
 * is on and permitted, from scan callbacks, skipping any address already listed. A
 * DisposableEffect runs the first scan and stops scanning on dispose, while a LaunchedEffect keyed
 * on scanStartCount stops each scan after 10 s. Pairing runs in a coroutine from the remembered scope
 * and switches the dialog to a success view, where the Listo button delivers the selection and
 * closes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dialog para buscar un dispositivo del tipo indicado y vincularlo.
 */
@Composable
fun BluetoothPairingDialog(
    deviceType: BtDeviceType,
    onDismiss: () -> Unit,
    onPaired: (BtDevice) -> Unit,
) {
    // Grows only by appending addresses not yet present, so the order is discovery order; only the
    // Reintentar button empties it.
    var devices by remember { mutableStateOf<List<BtDevice>>(emptyList()) }
    // Highlighting compares addresses, not object identity; the pair step reads only its address
    // and the success view reads its name.
    val selectedState = remember { mutableStateOf<BtDevice?>(null) }
    var selected by selectedState
    // True only while the pair coroutine runs; it disables Vincular, so a second pair call cannot
    // start while one is in progress.
    var pairing by remember { mutableStateOf(false) }
    // Never reset here once true, so the dialog stays in the success view until it is dismissed.
    var paired by remember { mutableStateOf(false) }
    // Set true only after the Bluetooth and permission checks pass; a failed start, an exception
    // or the 10 s timer clears it.
    var scanning by remember { mutableStateOf(false) }
    // Si el Bluetooth esta apagado solo se listan dispositivos cableados (USB/Windows).
    var btEnabledState by remember { mutableStateOf(BluetoothPrinterManager.isBluetoothEnabled()) }
    // Cuenta los escaneos intentados: cada uno vuelve a armar el timeout.
    var scanStartCount by remember { mutableStateOf(0) }
    // Tied to this composition, so a pairing coroutine is cancelled if the dialog leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Null means no error; the empty-list hint is shown only while this is null.
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Called on first composition, from the permission callback and from both retry controls; each
    // call only adds entries, so with devices [A] and wired targets [A, B] the list becomes [A,
    // B].
    fun startBtScan() {
        // Clearing first lets a retry hide the previous error; a permission denial below sets it
        // again.
        errorMsg = null
        // Los dispositivos cableados (USB/Windows) se listan siempre,
        // aunque el Bluetooth del telefono este apagado.
        BluetoothPrinterManager.listWiredTargets(deviceType).forEach { d ->
            if (devices.none { it.address == d.address }) devices = devices + d
        }

        // El Bluetooth del telefono solo se usa si esta encendido y hay permisos.
        if (!BluetoothPrinterManager.isBluetoothEnabled()) {
            // Recording the off state shows the warning row, which has its own retry link.
            btEnabledState = false
            // Still arms the timeout, so the effect below runs even though no radio scan was
            // started.
            scanStartCount++
            // Returns with scanning left false, so only wired targets appear and the Reintentar
            // button stays visible.
            return
        }
        // Without permissions the function returns and relies on the callback to call it again
        // after a grant; that repeats the wired listing, but the address check keeps it from
        // adding duplicates.
        if (!BluetoothPrinterManager.hasPermissions()) {
            BluetoothPrinterManager.requestPermissions { granted ->
                if (!granted) {
                    // scanning was never set true on this path, so this message takes the place of
                    // the empty-list hint.
                    errorMsg = "Permisos de Bluetooth denegados. Activalos en ajustes de la app."
                } else {
                    // Reintentar tras conceder permisos.
                    startBtScan()
                }
            }
            // Returning here leaves scanning false until the retried call reaches the scan.
            return
        }
        // Hides the warning row when a retry finds that Bluetooth has been turned on.
        btEnabledState = true
        // Set before startScan so the Buscando indicator appears at once; the failure branches
        // below undo it.
        scanning = true
        // Bluetooth encendido + permisos OK: arranca el escaneo.
        // El timeout de 10s se gestiona mas abajo (de nuevo en cada escaneo).
        scanStartCount++
        try {
            // The callback can run once per discovered device; each time it checks the current
            // list, so a device reported twice with the same address is added only once.
            val started = BluetoothPrinterManager.startScan(deviceType) { dev ->
                if (devices.none { it.address == dev.address }) {
                    // Assigning a new list instead of mutating the old one is what lets Compose
                    // see the change and recompose the LazyColumn.
                    devices = devices + dev
                }
            }
            // A false return means the manager did not start scanning; the timer stays armed
            // because scanStartCount has already been counted up.
            if (!started) {
                scanning = false
                errorMsg = "No se pudo iniciar el escaneo."
            }
        } catch (e: Exception) {
            // Exceptions from startScan become visible error text instead of escaping the
            // composable.
            scanning = false
            errorMsg = "Error: ${e.message}"
        }
    }

    // Arranca el escaneo en la primera composicion
    DisposableEffect(Unit) {
        // Runs once when the dialog enters composition, because the Unit key never changes.
        startBtScan()
        // Stops the scan whenever the dialog leaves composition, including when it closes before
        // the 10 s timer fires.
        onDispose { BluetoothPrinterManager.stopScan() }
    }

    // Detiene el escaneo despues de 10 s.
    LaunchedEffect(scanStartCount) {
        // If the dialog leaves composition during the delay, this coroutine is cancelled and
        // onDispose stops the scan instead.
        if (scanStartCount > 0) {
            // 10000 ms is 10 s, counted from the latest scan start.
            delay(10000)
            // Clearing scanning brings back the Reintentar button and allows the empty-list hint.
            scanning = false
            BluetoothPrinterManager.stopScan()
        }
    }

    // usePlatformDefaultWidth is off so the backdrop Box can fill the whole window while the card
    // sets its own width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // A dimmed backdrop over the full window; tapping it calls onDismiss, the same as
        // Cancelar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable { onDismiss() },
            contentAlignment = Alignment.TopStart,
        ) {
            // Limited to 420 dp wide and centred on the backdrop.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 8.dp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 420.dp),
            ) {
                // The 14 dp spacing separates every section below, whichever of them are shown.
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Header
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(Color(0xFF1565C0), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Default.Bluetooth, null,
                                tint = Color.White, modifier = Modifier.size(20.dp))
                        }
                        Text("Buscar dispositivos", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }

                    // Advertencia: Bluetooth apagado -> solo cableados (USB/Windows)
                    if (!btEnabledState) {
                        // Shown whenever the last check found Bluetooth off, in both the list view
                        // and the success view.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFFFF3E0), RoundedCornerShape(10.dp))
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(Icons.Default.Bluetooth, null,
                                tint = Color(0xFFE53935), modifier = Modifier.size(18.dp))
                            Text(
                                "Bluetooth apagado: solo se listan dispositivos cableados (USB / Windows).",
                                color = Color(0xFF8A5A00), fontSize = 11.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // This retry keeps the current devices and selection; the address
                            // check in startBtScan keeps entries from repeating.
                            Text(
                                "Reintentar",
                                color = Color(0xFF1565C0),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable { startBtScan() }.padding(4.dp),
                            )
                        }
                    }

                    // After a successful pair, the list and actions are replaced by a
                    // confirmation; the Cancelar row below still shows.
                    if (paired) {
                        // Success state
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Icon(
                                Icons.Default.CheckCircle,
                                null,
                                tint = brandColors.success,
                                modifier = Modifier.size(36.dp),
                            )
                            // Falls back to a fixed label when selected is null.
                            Text("Vinculado: ${selected?.name ?: "Dispositivo"}", fontWeight = FontWeight.SemiBold)
                        }
                        // onPaired is called only here, so closing through Cancelar or the
                        // backdrop after pairing does not deliver the device.
                        Button(
                            onClick = {
                                selected?.let { onPaired(it) }
                                onDismiss()
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandColors.success),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Listo") }
                    } else {
                        // Scanning state - show loading if scanning and no devices yet
                        if (scanning && devices.isEmpty()) {
                            // Shown only until the first device arrives; after that, the smaller
                            // Escaneando row is the only scan indicator.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(60.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    CircularProgressIndicator(
                                        color = Color(0xFF1565C0),
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp,
                                    )
                                    Text("Buscando...", fontSize = 12.sp, color = AppColors.textSecondary)
                                }
                            }
                        }

                        // Device list - scrollable
                        LazyColumn(
                            modifier = Modifier
                                .heightIn(max = 260.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Each row shows itself as selected by matching addresses; tapping a
                            // row only changes the selection and does not pair.
                            val itemContent = DeviceItemContent(devices, selectedState, deviceType)
                            items(devices.size) { index -> itemContent(this, index) }
                        }

                        errorMsg?.let {
                            Text(it, color = Color(0xFFE53935), fontSize = 12.sp)
                        }

                        // Needs a finished scan and no error, so with 0 devices after the 10 s
                        // timer this hint appears.
                        if (!scanning && devices.isEmpty() && errorMsg == null) {
                            // Platform names that start with Android get one general hint; other
                            // platforms get a hint per device type, and the last branch covers any
                            // other type.
                            val msg = if (getPlatform().name.startsWith("Android")) {
                                "No se encontraron dispositivos. Acerca el dispositivo y reintenta."
                            } else if (deviceType == BtDeviceType.SCANNER) {
                                "No se encontraron escáneres. Conéctalo por USB o emparéjalo desde los Ajustes de Bluetooth del sistema."
                            } else if (deviceType == BtDeviceType.SCALE) {
                                "No se encontraron básculas. Conéctala por USB/COM o emparéjala desde los Ajustes de Bluetooth del sistema."
                            } else {
                                "No se encontraron dispositivos. Activa el Bluetooth, acerca la impresora y vuelve a escanear."
                            }
                            Text(msg, color = AppColors.textSecondary, fontSize = 12.sp)
                        }

                        // Scanning indicator
                        if (scanning) {
                            // Shown for the whole scan, next to the Buscando box while the list is
                            // still empty.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                CircularProgressIndicator(
                                    color = Color(0xFF1565C0),
                                    modifier = Modifier.size(14.dp),
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text("Escaneando...", color = AppColors.textSecondary, fontSize = 11.sp)
                            }
                        }

                        // Follows the pairing flag that the Vincular handler sets and clears.
                        if (pairing) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                CircularProgressIndicator(
                                    color = Color(0xFF1565C0),
                                    modifier = Modifier.size(14.dp),
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text("Vinculando...", color = AppColors.textSecondary, fontSize = 11.sp)
                            }
                        }

                        // Actions
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Hidden while scanning; it clears devices and selection before
                            // starting again, unlike the retry link in the warning row.
                            if (!scanning) {
                                Button(
                                    onClick = { devices = emptyList(); selected = null; startBtScan() },
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.surfaceAlt),
                                    modifier = Modifier.weight(1f),
                                ) { Text("Reintentar", color = AppColors.textPrimary) }
                            }
                            // Reads the address at tap time, so choosing another row during
                            // pairing does not change the device being paired.
                            Button(
                                onClick = {
                                    val address = selected?.address ?: return@Button
                                    pairing = true
                                    errorMsg = null
                                    scope.launch {
                                        // Yields the result of pair, or false after the exception
                                        // message has been recorded.
                                        val ok = try {
                                            BluetoothPrinterManager.pairDevice(address)
                                        } catch (e: Exception) {
                                            errorMsg = "Error: ${e.message}"
                                            false
                                        }
                                        // Cleared before the result is checked, so Vincular is
                                        // enabled again after a failure.
                                        pairing = false
                                        if (ok) {
                                            // Switches to the success view; selected still holds
                                            // the device for the Listo button.
                                            paired = true
                                        } else if (errorMsg == null) {
                                            // This general message appears only when the catch did
                                            // not already set one, so an exception's own text is
                                            // kept.
                                            errorMsg = "No se pudo vincular el dispositivo."
                                        }
                                    }
                                },
                                enabled = selected != null && !pairing,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1565C0)),
                                modifier = Modifier.weight(1f),
                            ) { Text("Vincular") }
                        }
                    }

                    // Cancel - always visible
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Available in both the list and success views; it calls onDismiss without
                        // calling onPaired.
                        Text(
                            "Cancelar",
                            color = AppColors.textSecondary,
                            modifier = Modifier
                                .clickable { onDismiss() }
                                .padding(8.dp),
                        )
                    }
                }
            }
        }
    }
}
