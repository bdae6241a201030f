package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Modo de emisión compartido (certificación o producción).
 * Persiste en SessionManager; por defecto CERTIFICACIÓN.
 */
object EmissionSettings {
    const val MODE_CERT = "certificacion"
    const val MODE_PROD = "produccion"

    var mode by mutableStateOf(load()); private set
    /**
     * Any value other than exactly MODE_PROD counts as certification.
     */
    val isCert: Boolean get() = mode != MODE_PROD
    val modeLabel: String get() = if (isCert) "CERTIFICACIÓN" else "PRODUCCIÓN"

    fun changeMode(newMode: String) {
        // Memory is updated first, so a failed save still switches this session, but the next
        // launch reloads the old stored mode.
        mode = newMode
        // Best-effort: si falla la persistencia queda el valor en memoria.
        try {
            SessionManager.saveEmissionMode(newMode)
        } catch (e: Exception) {
        }
    }

    /**
     * Adopta el ambiente del negocio (PROD → producción, cualquier otro valor
     * no vacío → certificación). Un ambiente vacío no cambia el modo.
     */
    fun syncFromBusiness(environment: String) {
        // For example, " prod " normalizes to "PROD" and selects production.
        val normalized = environment.trim().uppercase()
        if (normalized.isEmpty()) return
        changeMode(if (normalized == "PROD") MODE_PROD else MODE_CERT)
    }

    private fun load(): String = try {
        SessionManager.getEmissionMode().ifBlank { MODE_CERT }
    } catch (e: Exception) { MODE_CERT }
}
