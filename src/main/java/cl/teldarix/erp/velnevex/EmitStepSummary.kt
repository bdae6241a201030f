package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Un paso de la emisión del documento tributario, con su resultado. */
@Serializable
data class EmitStepSummary(
    val name: String = "",
    val ok: Boolean = false,
    val message: String = "",
)
