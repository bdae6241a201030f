package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The paired scale's weight, read from its link (opened first if it is not) every half second while shown. */
@Composable
internal fun rememberScaleWeight(): State<Int?> {
    val weight = remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(Unit) {
        autoConnectScale()
        while (true) {
            weight.value = BluetoothPrinterManager.readScaleWeight()
            delay(500)
        }
    }
    return weight
}

/** Configuración → Dispositivos: the printer, labels, scanners, the scale and the devices connected. */
@Composable
internal fun DevicesScreen() {
    val scope = rememberCoroutineScope()
    val pairing = remember { mutableStateOf<BtDeviceType?>(null) }
    val status = remember { mutableStateOf("") }
    // Bumped after each change so the printer, scale and device lists are read again.
    val tick = remember { mutableStateOf(0) }
    val weight = rememberScaleWeight()
    pairing.value?.let { type ->
        BluetoothPairingDialog(type, onDismiss = { pairing.value = null }, onPaired = { device ->
            scope.launch {
                if (type == BtDeviceType.PRINTER) {
                    BluetoothPrinterManager.pairedPrinterAddress = device.address
                    BluetoothPrinterManager.pairedPrinterName = device.name
                    PrintSettings.setPrinter(PrintJobType.BOLETA, device.address, device.name)
                    connectPrinter(device)
                } else {
                    BluetoothPrinterManager.pairedScaleAddress = device.address
                    BluetoothPrinterManager.pairedScaleName = device.name
                    BluetoothPrinterManager.openScaleConnection(device.address)
                }
                tick.value++
            }
        })
    }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        tick.value
        Text("Impresora", fontWeight = FontWeight.Bold)
        Text(
            (BluetoothPrinterManager.pairedPrinterName ?: "Sin impresora vinculada") +
                if (BluetoothPrinterManager.isConnected()) " · conectada" else "",
            color = AppColors.textSecondary,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { pairing.value = BtDeviceType.PRINTER }) { Text("Vincular impresora") }
            OutlinedButton(onClick = { scope.launch { printTestBoleta(); tick.value++ } }) { Text("Imprimir prueba") }
            OutlinedButton(onClick = {
                scope.launch { status.value = if (PrintJobs.openCashDrawer()) "Gaveta abierta" else "No se pudo abrir la gaveta" }
            }) { Text("Abrir gaveta") }
        }
        if (status.value.isNotBlank()) Text(status.value, color = AppColors.textSecondary)
        PrintJobType.entries.forEach { type ->
            val profile = PrintSettings.profile(type)
            val presets = if (type == PrintJobType.BOLETA) PrintSettings.BOLETA_PRESETS else PrintSettings.STICKER_PRESETS
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${if (type == PrintJobType.BOLETA) "Boleta" else "Etiqueta"}: ${profile.widthMm.toInt()} mm · ${PrintSettings.charsPerLine(type)} columnas")
                presets.forEach { mm ->
                    OutlinedButton(onClick = { PrintSettings.setWidth(type, mm) }) { Text("${mm.toInt()} mm") }
                }
            }
        }

        LabelsSection()

        ScannerSection()

        Text("Balanza", fontWeight = FontWeight.Bold)
        Text(
            (BluetoothPrinterManager.pairedScaleName ?: "Sin balanza vinculada") +
                (weight.value?.let { " · Peso: $it g" } ?: ""),
            color = AppColors.textSecondary,
        )
        Button(onClick = { pairing.value = BtDeviceType.SCALE }) { Text("Vincular balanza") }

        Text("Dispositivos conectados", fontWeight = FontWeight.Bold)
        (DeviceManager.getConnectedDevices() + DeviceManager.getBluetoothDevices()).forEach { device ->
            Text("${device.name} · ${device.type} · ${device.status}", color = AppColors.textSecondary)
        }
        DeviceManager.getSystemPorts().forEach { port ->
            Text("${port.name} · ${port.device} · ${port.status}", color = AppColors.textSecondary)
        }
    }
}
