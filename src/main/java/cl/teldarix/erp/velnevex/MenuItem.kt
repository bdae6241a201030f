/*
 * Pairs a menu entry's id and label with a Compose vector icon.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuItem(val id: String, val label: String, val icon: ImageVector)
