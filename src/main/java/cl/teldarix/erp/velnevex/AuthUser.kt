/*
 * A user record that kotlinx.serialization can encode and decode, with optional business,
 * salesperson and tab settings.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Only id and email are required when decoding; a missing role becomes "user" and other missing
 * fields become null.
 */
@Serializable
data class AuthUser(
    val id: String,
    val email: String,
    val name: String? = null,
    val role: String = "user",
    val businessId: String? = null,
    val businessName: String? = null,
    val jobTitle: String? = null,
    val salespersonId: String? = null,
    val tabConfig: TabConfig? = null
)
