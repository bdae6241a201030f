/*
 * Pairs each authentication method with a user-facing label and a Material icon.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Pin
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The label can differ from the constant name (FINGERPRINT shows "Huella"), so match on the
 * constant rather than the label.
 */
enum class AuthMethod(val label: String, val icon: ImageVector) {
    PIN("PIN", Icons.Default.Pin),
    FINGERPRINT("Huella", Icons.Default.Fingerprint),
    FACE_ID("Face ID", Icons.Default.Face),
}
