package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Snapshot serializable del log de descartes (una sola clave KV). */
@Serializable
data class DroppedOpsSnapshot(
    val total: Int = 0,
    val entries: List<DroppedOpInfo> = emptyList(),
)
