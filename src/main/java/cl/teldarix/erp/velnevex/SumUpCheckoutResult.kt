package cl.teldarix.erp.velnevex

/** Resultado de un cobro SumUp. [success] es true solo si el SDK devuelve el código 1. */
data class SumUpCheckoutResult(
    val success: Boolean,
    val resultCode: Int,
    val txCode: String,
    val message: String,
    val foreignTransactionId: String,
)
