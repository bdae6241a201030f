package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

// Colores y piezas de las filas de combos y promociones de la venta mostrador.
internal val CbInk: Color get() = AppColors.textPrimary
internal val CbMuted: Color get() = AppColors.textSecondary
internal val CbDanger: Color get() = AppColors.danger
internal val CbGreen = Color(0xFF2E7D4A)
internal val CbGreenText = Color(0xFF1B5E20)
internal val CbGreenSoft = Color(0xFFE8F5E9)
internal val CbMint = Color(0xFFD7F2E3)
internal val CbOrange = Color(0xFFE65100)

internal fun comboKindLabel(kind: String): String = if (kind == "COMBO") "Combo" else kind.lowercase().replaceFirstChar { it.uppercase() }

internal fun comboKindIcon(kind: String): ImageVector = Icons.Default.Fastfood

internal fun comboKindCircle(kind: String): Color = Color(0xFFFFE0B2)

@Composable
internal fun CbBadge(text: String, background: Color, color: Color) {
    Text(
        text, color = color, fontSize = 10.sp,
        modifier = Modifier.background(background, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
internal fun CbPill(text: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
            Text(text)
        }
    }
}

@Composable
internal fun CbGhost(text: String, color: Color, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text(text, color = color) }
}
