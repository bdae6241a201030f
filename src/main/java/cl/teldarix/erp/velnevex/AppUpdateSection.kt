package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Configuración → Actualización: busca la última versión en el servidor, la descarga y abre el instalador. */
@Composable
internal fun AppUpdateSection(apiBaseUrl: String) {
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val status = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Versión instalada: ${appVersionName()} (${appVersionCode()})")
        Button(onClick = {
            scope.launch {
                status.value = ""
                runCatching { ErpApi.fetchAppUpdateInfo(apiBaseUrl, otaPlatformId(), otaArchId()) }
                    .onSuccess { info.value = it; if (it.latestVersionCode <= appVersionCode()) status.value = "La app está al día" }
                    .onFailure { status.value = it.message ?: "No se pudo buscar la actualización." }
            }
        }) { Text("Buscar actualización") }
        info.value?.takeIf { it.latestVersionCode > appVersionCode() }?.let { update ->
            Text("Versión ${update.latestVersionName} disponible", fontWeight = FontWeight.Bold)
            update.changelog.forEach { entry ->
                Text("${entry.version} · ${entry.date}", color = AppColors.textSecondary)
                entry.notes.forEach { Text("• $it") }
            }
            Button(onClick = {
                scope.launch {
                    status.value = "Descargando… 0%"
                    val path = withContext(Dispatchers.IO) {
                        downloadAppUpdateFile(update.packageUrl, otaPackageTargetPath(otaPlatformId()), update) { progress ->
                            status.value = "Descargando… ${(progress * 100).toInt()}%"
                        }
                    }
                    status.value = when {
                        path == null -> "No se pudo descargar la actualización."
                        installApkFile(path) -> "Instalador abierto"
                        else -> "No se pudo abrir el instalador."
                    }
                }
            }) { Text("Descargar e instalar") }
        }
        if (status.value.isNotBlank()) Text(status.value, color = AppColors.textSecondary)
    }
}
