/*
 * Draws an on-screen keypad of four rows of three keys, plus an optional clear button underneath.
 * Each key's label is also the value it sends: digit and decimal-point keys pass their label to
 * onDigit, and the backspace key calls onBackspace instead. The keypad keeps no text of its own,
 * so the caller builds and edits the entered value from these callbacks.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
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
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

/**
 * onDigit also receives "." unchanged, so the caller must handle repeated or leading decimal
 * points itself.
 */
@Composable
fun AppNumericKeypad(
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf(".", "0", "⌫"),
    )

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                row.forEach { label ->
                    val isBack = label == "⌫"
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clickable {
                                // For example, tapping the "7" key calls onDigit("7").
                                if (isBack) onBackspace() else onDigit(label)
                            },
                        shape = RoundedCornerShape(10.dp),
                        color = if (isBack) Color(0xFFFFEBEE) else AppColors.surfaceAlt,
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                label,
                                color = if (isBack) Color(0xFFC62828)
                                else if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFFE7EDF3)
                                else Color(0xFF16212B),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // A spacer also follows the last row, which separates it from the clear button.
            Spacer(modifier = Modifier.height(6.dp))
        }

        // When onClear is null, the clear button is left out entirely rather than shown disabled.
        if (onClear != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clickable { onClear() },
                shape = RoundedCornerShape(10.dp),
                color = AppColors.surfaceAlt,
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Limpiar", color = AppColors.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
