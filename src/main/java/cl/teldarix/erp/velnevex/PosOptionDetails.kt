/*
 * Draws one POS configuration choice as a full-width row: a small round marker that shows whether
 * the choice is selected, then a column with the option's title, subtitle and description. Colors
 * come from the app theme objects, and the title color depends on the current theme id.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.model.PosConfigurationOption
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState
import cl.teldarix.erp.core.ui.theme.brandColors

@Composable
fun PosOptionDetails(selected: Boolean, option: PosConfigurationOption) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A filled circle serves as the selection marker. Only its color changes between selected
        // and unselected, and its size stays fixed at 18dp.
        Box(
            modifier = Modifier.size(18.dp)
                .background(
                    color = if (selected) {
                        brandColors.brandGold
                    } else {
                        AppColors.border
                    },
                    shape = CircleShape
                )
        )
        // weight(1f) gives the text column all the width left after the marker and spacing, so
        // long text wraps instead of making the row wider.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = option.title,
                color = if (UiThemeState.themeId == AppThemeId.DARK) {
                    Color(0xFFE7EDF3)
                } else {
                    Color(0xFF16212B)
                },
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = option.subtitle,
                color = brandColors.sidebarAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = option.description,
                color = AppColors.textSecondary,
                fontSize = 13.sp
            )
        }
    }
}
