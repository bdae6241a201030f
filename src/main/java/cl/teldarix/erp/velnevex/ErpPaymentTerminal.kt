/*
 * Describes one payment terminal as a serializable value, holding its link status and free-form
 * JSON settings.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so kotlinx.serialization decoding accepts input that omits any
 * key.
 */
@Serializable
data class ErpPaymentTerminal(
    val id: String = "",
    val provider: String = "",
    val label: String = "",
    val enabled: Boolean = true,
    val priority: Int = 0,
    val status: String = "PENDING",
    val lastLinkedAt: String? = null,
    val lastError: String = "",
    val config: JsonObject = JsonObject(emptyMap()),
)
