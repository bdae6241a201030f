package cl.teldarix.erp.core.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors

/** Outlined action beside a screen's main one, in the theme's accent. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        border = BorderStroke(1.dp, AppColors.accent),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.accent),
    ) { Text(text) }
}
