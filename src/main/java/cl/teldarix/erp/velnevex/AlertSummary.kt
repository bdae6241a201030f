/*
 * Serializable alert record where only id is required; level defaults to "info".
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class AlertSummary(
    val id: String,
    val level: String = "info",
    val title: String = "",
    val description: String = ""
)
