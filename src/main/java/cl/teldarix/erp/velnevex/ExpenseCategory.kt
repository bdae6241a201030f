/*
 * Defines the fixed set of expense categories, pairing each with a display label and a Material
 * icon for Compose screens.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Reordering entries changes their ordinal values, and renaming one changes its name; the label
 * stays the user-visible text either way.
 */
enum class ExpenseCategory(val label: String, val icon: ImageVector) {
    MATERIALES("Materiales", Icons.Default.Inventory),
    SERVICIOS("Servicios", Icons.Default.Build),
    PERSONAL("Personal", Icons.Default.Person),
    MARKETING("Marketing", Icons.Default.Campaign),
    TRANSPORTE("Transporte", Icons.Default.LocalShipping),
    SOFTWARE("Software", Icons.Default.Code),
    OTROS("Otros", Icons.Default.MoreHoriz)
}
