package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/// Resultado completo de la emisión de una venta.
@Serializable
data class EmitSaleResult(
    val ok: Boolean = false,
    val trackId: String? = null,
    val message: String = "",
    val needsSiiConfig: Boolean = false,
    val ted: String = "",
    val steps: List<EmitStepSummary> = emptyList(),
    val folio: Int = 0,
    val tipoDte: Int = 0,
    val rutEmisor: String = "",
    val ambiente: String = "",
    val pdf417: String = "",
    val xmlPath: String = "",
)
