package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Una operación encolada sin red: su tipo elige cómo la repite [OutboxWorker], payloadJson lleva
 * el payload serializado del tipo. emitIntent y emitAmbiente piden la emisión del documento
 * cuando la venta se sube.
 */
@Serializable
data class OutboxEntry(
    val id: String,
    val type: String,
    val businessId: String = "",
    val label: String = "",
    val payloadJson: String = "",
    val createdAt: Long = 0L,
    val emitIntent: Boolean = false,
    val emitAmbiente: String = "",
    val attempts: Int = 0,
)

/** La cola completa, en orden de llegada, tal como se guarda. */
@Serializable
data class OutboxQueue(val entries: List<OutboxEntry> = emptyList())
