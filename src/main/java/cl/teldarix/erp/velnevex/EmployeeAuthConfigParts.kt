/*
 * Draws two parts of an employee sign-in settings screen: a small chip showing whether an auth
 * method is set up, and an on-screen keypad for entering and confirming a PIN. The keypad keeps
 * nothing itself. Each tap computes the next buffer string and sends it out through a callback,
 * and the new value shows only when the caller passes it back in as pinInput or pinConfirm on the
 * next recomposition. The step string sends key presses, the dot row and the labels to one of the
 * two buffers, while the set and clear actions go straight to the caller.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * configured picks the whole look: green with a check icon when true, red with a cancel icon when
 * false.
 */
@Composable
internal fun AuthStatusChip(label: String, configured: Boolean) {
    // Background is light green or light red, paired with the darker green or red used for the
    // icon and text below.
    Surface(shape = RoundedCornerShape(8.dp), color = if (configured) Color(0xFFE8F5E9) else Color(0xFFFFEBEE)) {
        Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The icon has no content description, so screen readers learn the state only from
            // label.
            Icon(if (configured) Icons.Filled.CheckCircle else Icons.Filled.Cancel, null, Modifier.size(14.dp), tint = if (configured) Color(0xFF2E7D32) else Color(0xFFC62828))
            // label is shown as given; configured changes only the color and the icon, not the
            // wording.
            Text(label, color = if (configured) Color(0xFF2E7D32) else Color(0xFFC62828), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Holds no state of its own. The caller owns pinInput, pinConfirm and step and gets every edit as a
 * whole new string through onPinInput or onPinConfirm.
 */
@Composable
internal fun PinCfg(hasPin: Boolean, pinInput: String, pinConfirm: String, step: String, onPinInput: (String) -> Unit, onPinConfirm: (String) -> Unit, onStep: (String) -> Unit, onSet: () -> Unit, onClear: () -> Unit) {
    // Children stack top to bottom: title, eight-dot progress row, keypad, then the action
    // buttons.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (hasPin) { Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE8F5E9)) { } }
        // The title compares step only with "enter", so any other step value, not just "confirm",
        // shows the confirm title. With hasPin false and step "enter" it shows the create prompt.
        Text(
            if (step == "enter") if (hasPin) "Cambiar PIN (4-8 digitos)" else "Crear PIN (4-8 digitos)" else "Confirmar PIN",
            color = AppColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
        // The dot row spans the full width and centers its dots.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // There are always eight dots, and dot i is filled when i is below the length of the
            // active buffer. With step "confirm" and pinConfirm "123", dots 0 to 2 are filled and
            // the other five take the border color.
            repeat(8) { i -> Box(Modifier.size(14.dp).padding(2.dp).background(if (i < (if (step == "enter") pinInput else pinConfirm).length) Color(0xFF285945) else AppColors.border, CircleShape)) }
        }
        // The keypad is centered: three rows made from the digits 1 to 9 in groups of three, then
        // a row of clear, zero and backspace.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Digit keys append to the buffer that step selects: pinInput when step is "enter",
            // pinConfirm for any other value. Appends stop at 8 characters, so a buffer never holds more than the 8
            // dots drawn above. The 4-digit minimum in the title is not checked here.
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9").chunked(3).forEach { r -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { r.forEach { d -> Surface(modifier = Modifier.size(52.dp).clickable { if (step == "enter") { if (pinInput.length < 8) onPinInput(pinInput + d) } else { if (pinConfirm.length < 8) onPinConfirm(pinConfirm + d) } }, shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) { Box(contentAlignment = Alignment.Center) { Text(d, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) } } } } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Clear sends an empty string for the active buffer only, and the other buffer
                // keeps its value.
                Surface(modifier = Modifier.size(52.dp).clickable { if (step == "enter") onPinInput("") else onPinConfirm("") }, shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) { Box(contentAlignment = Alignment.Center) { Text("Limpiar", fontSize = 12.sp, fontWeight = FontWeight.SemiBold) } }
                // Zero follows the same 8-character cap as the other digits.
                Surface(modifier = Modifier.size(52.dp).clickable { if (step == "enter") { if (pinInput.length < 8) onPinInput(pinInput + "0") } else { if (pinConfirm.length < 8) onPinConfirm(pinConfirm + "0") } }, shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) { Box(contentAlignment = Alignment.Center) { Text("0", fontSize = 18.sp, fontWeight = FontWeight.SemiBold) } }
                // Backspace drops the last character, so "1234" becomes "123". On an empty buffer
                // no callback fires.
                Surface(modifier = Modifier.size(52.dp).clickable { if (step == "enter") { if (pinInput.isNotEmpty()) onPinInput(pinInput.dropLast(1)) } else { if (pinConfirm.isNotEmpty()) onPinConfirm(pinConfirm.dropLast(1)) } }, shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) { Box(contentAlignment = Alignment.Center) { Text("⌫", fontSize = 18.sp, fontWeight = FontWeight.SemiBold) } }
            }
        }
        // The set button takes the remaining width through weight, and the clear button keeps its
        // natural size.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // onSet fires whatever the buffer lengths are, so the caller must check the length and
            // match pinInput against pinConfirm.
            Button(onClick = onSet, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945))) {
                // Unlike the title, this label compares step with "confirm". A step that is
                // neither "enter" nor "confirm" therefore pairs the confirm title with a set or
                // change label.
                Text(if (step == "confirm") "CONFIRMAR" else if (hasPin) "CAMBIAR PIN" else "CONFIGURAR PIN", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Clearing is offered only when a PIN already exists, and onClear runs without looking
            // at either buffer.
            if (hasPin) {
                OutlinedButton(onClick = onClear, shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE53935)),
                    border = BorderStroke(1.dp, Color(0xFFE53935))) { Text("QUITAR PIN", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
