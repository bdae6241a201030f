/*
 * Holds one reservation's customer, time range, employee, status and line items as a value
 * kotlinx.serialization can encode and decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are missing; status falls back to
 * PENDING, and the optional links and timestamps fall back to null.
 */
@Serializable
data class ErpReservationInfo(
    val id: String = "",
    val linkedBusinessId: String? = null,
    val customerId: String? = null,
    val title: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerEmail: String = "",
    val startsAt: String = "",
    val endsAt: String = "",
    val allDay: Boolean = false,
    val employeeId: String = "",
    val employeeName: String = "",
    val serviceType: String = "",
    val notes: String = "",
    val status: String = "PENDING",
    val color: String = "",
    val linkedTableId: String? = null,
    val items: List<ErpReservationItemInfo> = emptyList(),
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
