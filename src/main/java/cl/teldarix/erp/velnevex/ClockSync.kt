package cl.teldarix.erp.velnevex

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Clock shared by the whole process, corrected by a server-provided offset.
 * Offsets larger than one hour are ignored.
 */
object ClockSync {
    var offsetMs: Long = 0L
        private set

    fun capture(serverEpochMs: Long) {
        val delta = serverEpochMs - System.currentTimeMillis()
        if (delta in -3_600_000..3_600_000) offsetMs = delta
    }

    fun nowMs(): Long = System.currentTimeMillis() + offsetMs

    fun todayIso(): String =
        LocalDate.ofInstant(Instant.ofEpochMilli(nowMs()), ZoneId.systemDefault()).toString()
}
