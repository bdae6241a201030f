/*
 * Emits option cards into a lazy list. Each card compares its option's type with selectedType to
 * choose highlighted or plain fill, border and dot colours, and tapping a card passes that type to
 * onSelect. Selection state lives with the caller: the cards only report taps, so the highlight
 * moves only when the caller supplies a new selectedType.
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.model.PosConfigurationOption
import cl.teldarix.erp.core.model.PosConfigurationType
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

// One selectable card per configuration option; the selected one is highlighted.
fun LazyListScope.posConfigurationOptionItems(
    options: List<PosConfigurationOption>,
    selectedType: PosConfigurationType,
    onSelect: (PosConfigurationType) -> Unit,
) {
    // No key is given, so cards are tracked by their position in options.
    items(options) { option ->
        val isSelected = option.type == selectedType
        // The whole card is clickable. Selected cards get a fixed light fill and a 2dp gold
        // border, and others get the alternate surface with a 1dp plain border.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(option.type) },
            shape = RoundedCornerShape(12.dp),
            color = if (isSelected) Color(0xFFFFF7DF) else AppColors.surfaceAlt,
            border = BorderStroke(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) brandColors.brandGold else AppColors.border,
            ),
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 12dp circle acts as a selection marker, gold when selected and border-coloured
                // otherwise.
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(if (isSelected) brandColors.brandGold else AppColors.border),
                )
                // The title sits above a smaller muted description, 4dp apart.
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(option.title, color = AppColors.navy, fontWeight = FontWeight.Bold)
                    Text(option.description, color = AppColors.navyMuted, fontSize = 13.sp)
                }
            }
        }
    }
}
