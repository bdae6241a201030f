/*
 * Keeps a KdsAutoTiming as observable Compose state. It is loaded once from SessionManager as JSON
 * on first use and saved back after each update.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.Json

// ---------------------------------------------------------------------------
// Timing config (persisted across sessions)
// ---------------------------------------------------------------------------

object KdsAutoSettings {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    var timing by mutableStateOf(load())
        private set

    fun update(transform: (KdsAutoTiming) -> KdsAutoTiming) {
        timing = transform(timing)
        // If saving throws, the error is swallowed, so the new value stays in memory but is not
        // persisted.
        try { SessionManager.saveKdsAutoTiming(json.encodeToString(KdsAutoTiming.serializer(), timing)) }
        catch (_: Exception) {}
    }

    private fun load(): KdsAutoTiming = try {
        val raw = SessionManager.getKdsAutoTiming()
        // A blank or unparsable stored value falls back to defaults, and extra stored keys are
        // ignored.
        if (raw.isBlank()) KdsAutoTiming() else json.decodeFromString(KdsAutoTiming.serializer(), raw)
    } catch (_: Exception) { KdsAutoTiming() }
}
