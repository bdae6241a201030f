package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Una op descartada, con su info diagnóstica. */
@Serializable
data class DroppedOpInfo(
    /** Type del op. */
    val type: String = "",
    /** Etiqueta legible. */
    val label: String = "",
    val at: Long = 0L,
    val error: String = "",
)
