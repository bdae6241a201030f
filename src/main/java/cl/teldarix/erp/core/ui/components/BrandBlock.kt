/*
 * Two stateless composables draw branding pieces from the shared brandColors palette: a logo block
 * with a gold rounded badge beside a two-line title, and a bullet followed by a line of text.
 * BrandBlock picks its text colors from the onDark flag, while FeatureLine has no such switch.
 */
package cl.teldarix.erp.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

@Composable
fun BrandBlock(onDark: Boolean = false) {
    // With onDark true, the title and subtitle take the sidebar text and muted colors; otherwise
    // they use brandDark and the app's secondary text color.
    val titleColor = if (onDark) brandColors.sidebarText else brandColors.brandDark
    val subtitleColor = if (onDark) brandColors.sidebarMuted else AppColors.textSecondary
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background and the border both get a 12dp RoundedCornerShape, so the fill and the
        // outline follow the same corners on the 42dp square.
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(brandColors.brandGold, RoundedCornerShape(12.dp))
                .border(1.dp, brandColors.brandDark, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The letter always uses brandDark, whatever onDark is, because it sits on the gold
            // badge.
            Text(
                "P",
                color = brandColors.brandDark,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                "TELDARIX ERP",
                fontWeight = FontWeight.ExtraBold,
                color = titleColor,
                letterSpacing = 1.4.sp,
            )
            Text(
                "POS fisico tablet",
                color = subtitleColor,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
fun FeatureLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 8dp square with a 4dp corner radius (half its side) renders as a circular bullet.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(brandColors.brandGold, RoundedCornerShape(4.dp)),
        )
        // The color is fixed to sidebarMuted, since FeatureLine takes no onDark parameter.
        Text(
            text,
            color = brandColors.sidebarMuted,
        )
    }
}
