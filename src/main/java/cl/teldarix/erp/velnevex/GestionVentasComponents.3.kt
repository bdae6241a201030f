package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Confirm and dismiss buttons of the void-sale dialog. Confirming reports the
// reason and the customer's RUT, name and e-mail.

@Composable
private fun VoidSaleConfirmButton(
    loading: Boolean,
    onConfirm: (String, String, String, String) -> Unit,
    reason: MutableState<String>,
    rut: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>
) {
    // Only the reason must be non-blank; RUT, name and e-mail are passed as they are, possibly
    // empty. The button is disabled while loading, so a pending void cannot be sent twice.
    Button(
        onClick  = { onConfirm(reason.value, rut.value, name.value, email.value) },
        enabled  = reason.value.isNotBlank() && !loading,
        shape    = RoundedCornerShape(8.dp),
        colors   = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFC62828)
        )
    ) {
        // While loading, the spinner replaces the label.
        if (loading) {
            CircularProgressIndicator(
                modifier    = Modifier.size(16.dp),
                color       = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("Anular", fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun VoidSaleDismissButton(
    onDismiss: () -> Unit,
    loading: Boolean
) {
    // Also disabled while loading, so this button cannot dismiss the dialog during a pending
    // request.
    OutlinedButton(
        onClick = onDismiss,
        enabled = !loading,
        shape   = RoundedCornerShape(8.dp)
    ) { Text("Cancelar") }
}
