package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Registro de asistencia de una sesión de jornada.
 */
@Serializable
data class AttendanceSummary(
    val id: String = "",
    val linkedBusinessId: String? = null,
    val workdaySessionId: String = "",
    val salespersonId: String = "",
    val salespersonName: String = "",
    val salespersonRole: String = "",
    val status: String = "CHECKED_OUT",
    val checkedInAt: String? = null,
    val checkedOutAt: String? = null,
    val durationMinutes: Int = 0,
    val note: String = "",
)
