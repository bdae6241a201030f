/*
 * Pairs a display name with a Compose vector icon.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.vector.ImageVector

data class IconEntry(val name: String, val icon: ImageVector)
