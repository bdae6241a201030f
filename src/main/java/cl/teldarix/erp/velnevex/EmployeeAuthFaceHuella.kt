/*
 * Renders the FaceID and fingerprint settings panels for one employee as Compose UI. FaceCfg shows
 * whether a face is registered and, only when one is, offers a button that clears it through
 * ErpApi on a coroutine. The caller owns the busy state: FaceCfg reads it from loading and changes
 * it only through onLoading, and it reports outcomes through onSuccess or onError. HuellaCfg only
 * displays status and help text and starts no action.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The spinner follows the loading parameter, not internal state, so it updates only if the caller
 * stores the values passed to onLoading and feeds them back in.
 */
@Composable
fun FaceCfg(
    hasFaceId: Boolean,
    employee: SalespersonSummary,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loading: Boolean,
    onLoading: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit
) {
    // This scope is tied to FaceCfg's place in the composition, so the removal coroutine is
    // cancelled if the panel leaves the screen.
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The banner depends only on hasFaceId: true gives the "Registrado" box, false gives the
        // "Sin FaceID registrado" box.
        if (hasFaceId) {
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE8F5E9)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Registrado", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFF93C5FD))
                }
            }
        } else {
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFFFF8E1)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Sin FaceID registrado", fontSize = 13.sp, color = Color(0xFFF59E0B))
                }
            }
        }
        Text("FaceID usa reconocimiento facial para verificar identidad.", color = Color(0xFF61707B), fontSize = 12.sp)
        Text("Compatible con web y Android.", color = Color(0xFF999999), fontSize = 11.sp)
        HorizontalDivider(color = Color(0xFFE8E8E8))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The removal button exists only when a face is registered. With hasFaceId false the
            // Row stays empty, and this panel offers no way to register.
            if (hasFaceId) {
                // onLoading(true) is called before the coroutine starts, so the caller can show
                // the spinner right away.
                OutlinedButton(
                    onClick = {
                        onLoading(true)
                        scope.launch {
                            // Sending an empty value removes the registered FaceID
                            runCatching {
                                // The call's return value is ignored. Success here only means that
                                // no exception was thrown.
                                ErpApi.updateSalespersonFingerprint(apiBaseUrl, accessToken, employee.id, "")
                            }.onSuccess { onSuccess("FaceID eliminado") }
                            .onFailure { onError(it.message ?: "Error") }
                            // runCatching absorbs the exception, so this line runs after both
                            // success and failure and the busy flag is always cleared.
                            onLoading(false)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE53935)),
                    border = BorderStroke(1.dp, Color(0xFFE53935)),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // While loading is true, the button shows a spinner in place of its label.
                    if (loading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color(0xFFE53935))
                    else Text("Quitar FaceID", fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * HuellaCfg has no callbacks and makes no network calls. What it shows depends only on
 * hasFingerprint.
 */
@Composable
fun HuellaCfg(
    hasFingerprint: Boolean,
    employee: SalespersonSummary
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This uses the same success banner as FaceCfg, while a missing fingerprint gets a
        // different background and text color than a missing FaceID.
        if (hasFingerprint) {
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE8F5E9)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Registrada", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFF93C5FD))
                }
            }
        } else {
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFF5F5F5)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Sin huella registrada", fontSize = 13.sp, color = Color(0xFFD96C3D))
                }
            }
        }
        Text("La huella digital permite verificar identidad de forma rapida y segura.", color = Color(0xFF61707B), fontSize = 12.sp)
        Text("Hardware requerido: Lector biometrico USB compatible.", color = Color(0xFF999999), fontSize = 11.sp)
    }
}
