/*
 * Serializable record of one device session; every field has a default, so fields missing from the
 * input decode without error.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessionInfo(
    val id: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val displayName: String = "",
    val deviceType: String = "UNKNOWN",
    val platform: String = "",
    val isOnline: Boolean = false,
    val lastSeenAt: String = ""
)
