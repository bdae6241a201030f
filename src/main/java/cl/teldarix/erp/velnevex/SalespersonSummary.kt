/*
 * Holds one salesperson's profile, sign-in options, attendance state and money totals as a
 * kotlinx-serializable record; every field has a default, so decoding succeeds when fields are
 * missing.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Built with no arguments, it is an active EMPLOYEE, CHECKED_OUT, with no PIN, biometrics or auth
 * methods, and zero sales, earnings and target.
 */
@Serializable
data class SalespersonSummary(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val role: String = "EMPLOYEE",
    val avatarUrl: String = "",
    val hasPin: Boolean = false,
    val hasFaceId: Boolean = false,
    val hasFingerprint: Boolean = false,
    val isActive: Boolean = true,
    val attendanceId: String? = null,
    val attendanceStatus: String = "CHECKED_OUT",
    val sales: Long = 0,
    val salesCents: Long = 0,
    val earnings: Long = 0,
    val earningsCents: Long = 0,
    val status: String = "active",
    val pinHash: String? = null,
    val pin: String? = null,
    val authMethods: List<String> = emptyList(),
    val fingerprintTemplate: String? = null,
    val faceIdTemplate: String? = null,
    val monthlyTargetCents: Long = 0
)
