package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import java.time.LocalDate
import java.time.YearMonth

// Period navigation bar: shows the selected period and buttons to move between periods.
@Composable
fun PeriodNavigationBar(selectedPeriod: String, offset: Int, onOffsetChange: (Int) -> Unit) {
    // offset counts whole periods from today: 0 is the current period and negative values go back.
    // Any selectedPeriod other than "Dia", "Semana" or "Mes" is shown as a year.
    val periodLabel = when (selectedPeriod) {
        "Dia" -> LocalDate.now().plusDays(offset.toLong()).toString()
        "Semana" -> {
            // A week is a rolling seven-day window ending offset weeks from today, not a calendar
            // week. With today as day 20 and offset -1, it shows day 7 to day 13, inclusive.
            val start = LocalDate.now().plusWeeks(offset.toLong()).minusDays(6)
            val end = LocalDate.now().plusWeeks(offset.toLong())
            "$start - $end"
        }
        "Mes" -> {
            val month = YearMonth.now().plusMonths(offset.toLong())
            // monthValue runs 1..12, so subtracting 1 indexes this zero-based list.
            val meses = listOf(
                "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
                "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
            )
            "${meses[month.monthValue - 1]} ${month.year}"
        }
        else -> (LocalDate.now().year + offset).toString() // Año
    }

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = { onOffsetChange(offset - 1) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.KeyboardArrowLeft, "Anterior", modifier = Modifier.size(20.dp), tint = AppColors.textSecondary)
        }
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = AppColors.surfaceAlt
        ) {
            Text(
                text = periodLabel,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                fontSize = 12.sp,
                color = AppColors.textPrimary,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Forward moves stop at 0, so the offset never points to a future period.
        IconButton(onClick = { if (offset < 0) onOffsetChange(offset + 1) }, modifier = Modifier.size(32.dp), enabled = offset < 0) {
            Icon(Icons.Default.KeyboardArrowRight, "Siguiente", modifier = Modifier.size(20.dp), tint = AppColors.textSecondary)
        }
        // Reset appears only away from the current period and jumps straight back to offset 0.
        if (offset != 0) {
            Spacer(Modifier.width(8.dp))
            Surface(
                modifier = Modifier.clickable { onOffsetChange(0) },
                shape = RoundedCornerShape(6.dp),
                color = if(UiThemeState.themeId == AppThemeId.DARK) Color(0xFF1B2129) else Color(0xFFFFF3EB)
            ) {
                Icon(Icons.Default.Refresh, "Reset", modifier = Modifier.padding(4.dp).size(16.dp), tint = AppColors.textOnBrand)
            }
        }
    }
}
