/*
 * Keeps one attendance mark string per salesperson id in a Compose-observable map. The map is
 * loaded from SessionManager when the object is first accessed, and after each change the whole
 * map is written back as JSON.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.serialization.Serializable

/**
 * Marcación local por vendedor. Persiste en SessionManager.
 */
object LocalAttendanceState {
    private const val KV_KEY = "local_attendance_v1"
    private val state = mutableStateMapOf<String, String>()

    /**
     * If the saved value is blank or fails to decode, runCatching swallows the error and the map
     * starts empty.
     */
    init {
        runCatching {
            val raw = SessionManager.getMapViewState(KV_KEY)
            if (raw.isNotBlank()) {
                val saved = offlineJson.decodeFromString(AttendanceMarks.serializer(), raw)
                state.putAll(saved.marks)
            }
        }
    }

    fun set(salespersonId: String, value: String) {
        // Blank ids are ignored, so nothing is stored or persisted for them.
        if (salespersonId.isNotBlank()) {
            state[salespersonId] = value
            persist()
        }
    }

    fun get(salespersonId: String?): String? = salespersonId?.let { state[it] }

    fun clear() {
        state.clear()
        persist()
    }

    private fun persist() {
        runCatching {
            // If encoding or saving throws, the error is swallowed and the change is kept only in
            // memory.
            SessionManager.saveMapViewState(KV_KEY, offlineJson.encodeToString(AttendanceMarks.serializer(), AttendanceMarks(state.toMap())))
        }
    }
}

/** Marcas de asistencia locales por vendedor, tal como se guardan. */
@Serializable
data class AttendanceMarks(val marks: Map<String, String> = emptyMap())
