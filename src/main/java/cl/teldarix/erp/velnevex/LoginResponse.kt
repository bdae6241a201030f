/*
 * Serializable login reply that pairs an access token with the authenticated user.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val accessToken: String,
    val user: AuthUser
)
