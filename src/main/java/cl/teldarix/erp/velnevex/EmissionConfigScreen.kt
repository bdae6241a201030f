/*
 * Draws a read-only status screen for SII electronic emission from the `overview` held by
 * `bootstrap`. The emission tier string decides the icon, colours, badge and description of the
 * first card, and `siiConfigured` with `siiStatus` drives the second card. A static note on
 * cash-session behaviour closes the screen. The screen keeps no state of its own, so every value
 * is recomputed from `bootstrap` on each recomposition.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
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

import cl.teldarix.erp.core.ui.theme.AppColors

@Composable
fun EmissionConfigScreen(
    bootstrap: ErpBootstrap,
    onBack: () -> Unit,
) {
    val overview = bootstrap.overview
    // `orEmpty` turns a null tier into an empty string, so the blank check and the `when` branches
    // treat null the same as blank.
    val emissionTier = overview.emissionTier.orEmpty()
    // Any non-blank tier other than "none" counts as able to emit. This check and the `when`
    // blocks are evaluated independently, so a tier string matched by neither, such as "x", gets
    // `canEmit` true together with the "No Emite" label.
    val canEmit = emissionTier.isNotBlank() && emissionTier != "none"
    // Matching is exact and case-sensitive, so "Boleta" or "boleta " falls through to "No Emite".
    val tierLabel = when (emissionTier) {
        "boleta" -> "Emite Boleta"
        "boleta-factura" -> "Emite Boleta y Factura"
        else -> "No Emite"
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
    ) {
        // `verticalScroll` is applied before `padding`, so the 20dp inset sits inside the
        // scrollable content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {

            Text("Emisión SII", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Modo de las ventas con Boleta SII (certificación o producción)",
                color = AppColors.textSecondary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(20.dp))

            // ── Emission capability ─────────────────────────────────────
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFF7F7F6)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A green check or an orange warning is chosen from `canEmit`.
                    // `contentDescription` is null because the texts beside the icon already state
                    // the capability.
                    Icon(
                        if (canEmit) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = Color(if (canEmit) 0xFF2E7D32 else 0xFFE65100),
                    )
                    // `weight(1f)` gives the texts the width left over after the icon and badge,
                    // so long descriptions wrap instead of pushing the badge off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Capacidad de emisión", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            buildString {
                                // This uses the same exact matches as `tierLabel`, so badge and
                                // description stay paired for the two known tiers. Every other
                                // value, including "none" and blank, gets the internal-document
                                // message.
                                when (emissionTier) {
                                    "boleta" -> append("Solo boletas habilitadas en Nueva venta")
                                    "boleta-factura" -> append("Boletas y facturas habilitadas en Nueva venta")
                                    else -> append("Boleta y factura bloqueadas: la venta se imprime como documento interno")
                                }
                            },
                            color = AppColors.textSecondary, fontSize = 11.sp,
                        )
                    }
                    // The badge background turns light green only when `canEmit` is true.
                    // Otherwise it uses `surfaceAlt`, and the text and icon tint switch to orange.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (canEmit) Color(0xFFE8F5E9) else AppColors.surfaceAlt,
                    ) {
                        Text(
                            tierLabel,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = Color(if (canEmit) 0xFF2E7D32 else 0xFFE65100),
                            fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // ── SII info read-only ───────────────────────────────────────
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = if (overview.siiConfigured) Color(0xFFF7FBF8) else AppColors.surfaceAlt,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // This card is keyed on `siiConfigured`, not on the tier, so the two cards can
                    // disagree. For example, tier "boleta" with `siiConfigured` false shows a
                    // check on the first card and a warning here.
                    Icon(
                        if (overview.siiConfigured) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = Color(if (overview.siiConfigured) 0xFF2E7D32 else 0xFFE65100),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Información SII de la empresa", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // `siiStatus` is inserted into the string template as it is, and this text
                        // appears only on the configured branch.
                        Text(
                            if (overview.siiConfigured)
                                "RUT y certificado PFX configurados (estado: ${overview.siiStatus})"
                            else
                                "NO configurada. Configúrala en Teldarix Website ERP → Configuración → SII (RUT, certificado PFX y FOLIOS) para poder emitir.",
                            color = AppColors.textSecondary, fontSize = 11.sp,
                        )
                    }
                }
            }

            // Together with the next spacer this leaves a 30dp gap before the session note.
            Spacer(Modifier.height(20.dp))

            Spacer(Modifier.height(10.dp))
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFF7F7F6),
            ) {
                // The note is fixed text, and nothing on this screen reads or changes the cash
                // session.
                Text(
                    "Sesión de caja: se configura por sesión. Cambiar el modo durante la misma exige cerrar caja y reabrir",
                    color = AppColors.textSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}
