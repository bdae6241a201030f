/*
 * Lets the user pick a business and then who runs the till, both on the same branded card drawn
 * over the management backdrop. A business with an access PIN, or a salesperson with a PIN, does
 * not reach its choice callback directly: it opens PinPad, and the callback is wrapped in
 * businessAccessPinSubmit or salespersonPinSubmit. PinPad launches what that submit function
 * returns with its own pin, error and verifying states. Cancelling the pad clears the pending
 * choice.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.components.BrandBlock
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import velnevex.composeapp.generated.resources.Res
import velnevex.composeapp.generated.resources.gerencia_background

/** Elección del negocio; uno con clave de acceso la pide antes de entrar. */
@Composable
internal fun BusinessPicker(
    businesses: List<ErpBusiness>,
    apiBaseUrl: String,
    accessToken: String,
    onChosen: (ErpBusiness) -> Unit,
    onLogout: () -> Unit,
) {
    // Business waiting for its PIN; while non-null the PIN pad is drawn over the card.
    val pinFor = remember { mutableStateOf<ErpBusiness?>(null) }
    ChoiceCard("Elige el negocio") {
        // Only businesses whose status is INACTIVE, in any letter case, are hidden; any other
        // status is listed, blank included.
        businesses.filter { !it.status.equals("INACTIVE", ignoreCase = true) }.forEach { business ->
            OutlinedButton(onClick = { if (business.hasAccessPin) pinFor.value = business else onChosen(business) }) {
                Text(business.name)
            }
        }
        TextButton(onClick = onLogout) { Text("Cerrar sesión") }
    }
    // The lambda handed to businessAccessPinSubmit is the only path to onChosen for a business
    // with an access PIN.
    pinFor.value?.let { business ->
        PinPad("Clave de acceso de ${business.name}", onCancel = { pinFor.value = null }) { pin, error, verifying ->
            businessAccessPinSubmit({ onChosen(business) }, apiBaseUrl, accessToken, business.stableId, pin, error, verifying)
        }
    }
}

/** Caja con un vendedor (con su PIN) o gerencia. */
@Composable
internal fun ModeChooser(
    businessName: String,
    salespeople: List<SalespersonSummary>,
    apiBaseUrl: String,
    accessToken: String,
    onSalesperson: (SalespersonSummary) -> Unit,
    onGerencia: () -> Unit,
    onChangeBusiness: () -> Unit,
) {
    // Salesperson waiting for PIN entry, the same role as pinFor in BusinessPicker.
    val pinFor = remember { mutableStateOf<SalespersonSummary?>(null) }
    ChoiceCard(businessName) {
        Text("Caja: ¿quién atiende?", color = AppColors.textSecondary)
        // Only active salespeople are offered; Gerencia is always shown and asks for no PIN here.
        salespeople.filter { it.isActive }.forEach { person ->
            OutlinedButton(onClick = { if (person.hasPin) pinFor.value = person else onSalesperson(person) }) { Text(person.name) }
        }
        Button(onClick = onGerencia) { Text("Gerencia") }
        TextButton(onClick = onChangeBusiness) { Text("Cambiar negocio") }
    }
    // Drawn after the card so the pad sits on top of it; onSalesperson is reached only through the
    // lambda given to salespersonPinSubmit.
    pinFor.value?.let { person ->
        PinPad("PIN de ${person.name}", onCancel = { pinFor.value = null }) { pin, error, verifying ->
            salespersonPinSubmit({ onSalesperson(person) }, apiBaseUrl, accessToken, person, pin, error, verifying)
        }
    }
}

/** Fondo de gerencia tras las tarjetas de elección. */
@Composable
private fun ChoiceCard(title: String, content: @Composable () -> Unit) {
    // Every choice card sits on the gerencia background image.
    Backdrop(Res.drawable.gerencia_background) {
        // Fixed 420 dp width; the inner column scrolls, so a long list of businesses or
        // salespeople stays reachable.
        Card(Modifier.width(420.dp).padding(16.dp)) {
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                BrandBlock()
                Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = AppColors.textPrimary)
                content()
            }
        }
    }
}

/** Teclado de PIN: [submit] arma la verificación que se lanza al confirmar. */
@Composable
private fun PinPad(
    title: String,
    onCancel: () -> Unit,
    submit: (MutableState<String>, MutableState<Boolean>, MutableState<Boolean>) -> suspend CoroutineScope.() -> Unit,
) {
    // The three states are handed to submit, so the launched block can clear the PIN, flag an
    // error or end verifying.
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf(false) }
    val verifying = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().background(AppColors.textPrimary.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
        Card(Modifier.width(320.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                // One dot per digit; when nothing is typed, a space keeps the line's height.
                Text("•".repeat(pin.value.length).ifEmpty { " " }, fontSize = 24.sp)
                if (error.value) Text("PIN incorrecto", color = MaterialTheme.colorScheme.error)
                // The keypad's decimal key is ignored, since a PIN is digits only; any digit typed
                // hides the error message.
                AppNumericKeypad(
                    onDigit = { if (it != ".") { pin.value += it; error.value = false } },
                    onBackspace = { pin.value = pin.value.dropLast(1) },
                    onClear = { pin.value = "" },
                )
                // Taps are ignored while a check runs or with no digits typed, so one PIN is
                // checked at a time; nothing here sets verifying back to false, so the submitted
                // block has to.
                Button(onClick = {
                    if (!verifying.value && pin.value.isNotEmpty()) {
                        verifying.value = true
                        // submit builds the suspend block at click time from the current state
                        // holders; it runs in the pad's scope, which is cancelled when the pad
                        // leaves composition.
                        scope.launch(block = submit(pin, error, verifying))
                    }
                }) { Text("Confirmar") }
                TextButton(onClick = onCancel) { Text("Cancelar") }
            }
        }
    }
}
