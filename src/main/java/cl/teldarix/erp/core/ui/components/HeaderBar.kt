/*
 * Draws a white, rounded, lightly shadowed header card with a bold title and smaller subtitle on
 * the left and a row of controls on the right. The right row holds, in order, a small spinner
 * while loading, an optional clickable user chip, a refresh button labelled "Actualizar" and then
 * the caller's rightActions. The component keeps no state of its own: it only reads its parameters
 * and passes taps back through onRefresh and onUserClick.
 */
package cl.teldarix.erp.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

/**
 * The user chip appears only when both currentUserName and onUserClick are non-null; role and
 * avatar only refine a chip that is already shown.
 */
@Composable
fun HeaderBar(
    title: String,
    subtitle: String,
    loading: Boolean,
    onRefresh: () -> Unit,
    rightActions: @Composable () -> Unit,
    currentUserName: String? = null,
    currentUserRole: String? = null,
    currentUserAvatar: String? = null,
    onUserClick: (() -> Unit)? = null
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 1.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weighted children are measured after the unweighted right row, so the text column
            // gets whatever width the controls leave over instead of pushing them off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = AppColors.textPrimary)
                Text(subtitle, fontSize = 13.sp, color = AppColors.textSecondary)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner only adds an indicator; the refresh button stays enabled, so taps
                // during loading still reach onRefresh.
                if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                
                // Inline user selector
                if (currentUserName != null && onUserClick != null) {
                    // The clickable modifier sits on the whole chip surface, so a tap on the
                    // avatar, the name or the arrow all call onUserClick.
                    Surface(
                        modifier = Modifier.clickable { onUserClick() },
                        shape = RoundedCornerShape(8.dp),
                        color = AppColors.surfaceAlt
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // isNullOrBlank sends an empty or whitespace-only avatar such as "  "
                            // to the fallback icon instead of trying to load it.
                            if (!currentUserAvatar.isNullOrBlank()) {
                                AsyncImage(
                                    model = currentUserAvatar,
                                    contentDescription = currentUserName,
                                    modifier = Modifier.size(28.dp).background(Color.LightGray, CircleShape)
                                )
                            } else {
                                // Fallback icon if no image
                                Icon(Icons.Default.AccountCircle, contentDescription = currentUserName, modifier = Modifier.size(28.dp), tint = brandColors.sidebarAccent)
                            }
                                
                            Column {
                                Text(currentUserName, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                                // Only null skips the role line; an empty role string still adds
                                // an empty Text.
                                if (currentUserRole != null) {
                                    Text(currentUserRole, fontSize = 10.sp, color = AppColors.textSecondary)
                                }
                            }
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Cambiar", modifier = Modifier.size(16.dp), tint = AppColors.textSecondary)
                        }
                    }
                    // The row's 8dp spacedBy gap also applies on both sides of this Spacer, so the
                    // chip ends up 8 + 4 + 8 = 20dp from the refresh button.
                    Spacer(Modifier.width(4.dp))
                }
                
                SecondaryButton(text = "Actualizar", onClick = onRefresh)
                // Caller content is placed last in the same 8dp-spaced row, to the right of the
                // refresh button.
                rightActions()
            }
        }
    }
}
