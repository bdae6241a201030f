/*
 * Describes one item's edits as string values keyed by field name.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing.
 */
@Serializable
data class OfflineInventoryEditPayload(
    val businessId: String = "",
    val itemId: String = "",
    val updates: Map<String, String> = emptyMap()
)
