package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlin.text.toDoubleOrNull

object InventoryEditDialogKt {

    // Current stock with a low/ok badge; the stock text and badge turn red when stock is low.
    @Composable
    private fun StockSummaryRow(
        lowStock: Boolean,
        displayUnit: String,
        currentStockDelegate: MutableState<Double>
    ) {
        // -- Stock actual --
        Row(Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Stock actual", fontSize = 11.sp, color = AppColors.textSecondary)
                Text(
                    "${formatStockValue(getCurrentStock(currentStockDelegate))} $displayUnit",
                    fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    color = if (lowStock) Color(0xFFC62828) else Color(0xFF287A4A)
                )
            }
            // The badge repeats the stock text's color choice, so a change to one color should be
            // made in both places.
            Surface(shape = RoundedCornerShape(8.dp),
                color = if (lowStock) Color(0xFFC62828) else Color(0xFF287A4A)) {
                Text(if (lowStock) "BAJO" else "OK",
                    Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }

    // Adds value to the adjustment text (unparsable text counts as 0), stored as a whole number.
    private fun addToAdjustmentFirstRow(
        value: Double,
        adjDelegate: MutableState<String>
    ) {
        // Blank or unparsable adjustment text, such as "" or "abc", is treated as 0, so a tap
        // still applies the value instead of failing.
        val d = getAdj(adjDelegate).toDoubleOrNull() ?: 0.0
        // toLong truncates toward zero, so any fraction is dropped: "2.7" plus 1.0 gives "3", and
        // "0" plus -0.5 gives "0". NaN becomes 0, and out-of-range results clamp to the Long
        // limits.
        setAdj(adjDelegate, (d + value).toLong().toString())
    }

    // Adds value to the adjustment text (unparsable text counts as 0), stored as a whole number.
    private fun addToAdjustmentSecondRow(
        value: Double,
        adjDelegate: MutableState<String>
    ) {
        // Blank or unparsable text counts as 0, the same as in the first row.
        val d = getAdj(adjDelegate).toDoubleOrNull() ?: 0.0
        // Truncates toward zero like the first row, so both rows always produce the same result.
        setAdj(adjDelegate, (d + value).toLong().toString())
    }

}
