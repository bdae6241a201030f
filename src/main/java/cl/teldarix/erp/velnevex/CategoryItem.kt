package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * icon is left out of JSON; decoding reruns the constructor, rebuilding it from iconName.
 */
@Serializable
data class CategoryItem(
    val id: String,
    val name: String,
    val iconName: String = "",
    val isDefault: Boolean = false
) {
    // Resolved once at construction; falls back to "Box" when no icon name is set
    @Transient
    val icon: ImageVector = lucideIconFromName(iconName.ifBlank { "Box" })
}
