package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

@Composable
private fun AddTransbankTerminalDialog(onDismiss: () -> Unit, onSave: (ErpPaymentTerminal) -> Unit) {
    // Field state uses remember, so it resets to these defaults each time the dialog enters
    // composition and is lost on configuration change.
    val label = remember { mutableStateOf("Transbank POS") }
    val port = remember { mutableStateOf("") }
    // Baud rate is held as text because the field edits strings; 115200 is only the prefilled
    // default.
    val baudRate = remember { mutableStateOf("115200") }
    // Commerce code and terminal ID start empty, and the Agregar button does not check them, so
    // saving works without them.
    val commerceCode = remember { mutableStateOf("") }
    val terminalId = remember { mutableStateOf("") }
    // Back press, outside tap and Cancelar all call onDismiss, so nothing is saved on those paths.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        Button(onClick = { confirmTransbankTerminal(onSave, label, port, baudRate, commerceCode, terminalId) },
        // Saving requires both a name and a serial port.
        enabled = labelOf(label).isNotBlank() && portOf(port).isNotBlank(), shape = RoundedCornerShape(10.dp)) {
            Text("Agregar")
        }
    }, dismissButton = {
        TextButton(onClick = onDismiss) {
            Text("Cancelar")
        }
    }, title = {
        Text("Agregar terminal Transbank")
    }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("Configuración nativa del kiosk Android. Ejecución de cobro irá sobre `mposintegrado.aar`.", color = AppColors.textSecondary, fontSize = 12.sp)
            OutlinedTextField(value = labelOf(label), onValueChange = {
                setLabel(label, it)
            }, label = {
                Text("Nombre")
            }, singleLine = true)
            // The placeholder shows only while the port is empty.
            OutlinedTextField(value = portOf(port), onValueChange = {
                setPort(port, it)
            }, label = {
                Text("Puerto serial")
            }, placeholder = {
                Text("Ej: COM5 o /dev/ttyUSB0")
            }, singleLine = true)
            OutlinedTextField(value = baudRateOf(baudRate), onValueChange = {
                setBaudRate(baudRate, it)
            }, label = {
                Text("Baud rate")
            }, singleLine = true)
            OutlinedTextField(value = commerceCodeOf(commerceCode), onValueChange = {
                setCommerceCode(commerceCode, it)
            }, label = {
                Text("Código comercio (opcional)")
            }, singleLine = true)
            OutlinedTextField(value = terminalIdOf(terminalId), onValueChange = {
                setTerminalId(terminalId, it)
            }, label = {
                Text("ID terminal (opcional)")
            }, singleLine = true)
        }
    }, shape = RoundedCornerShape(16.dp))
}
