/*
 * Pairs a reservation with its start and end date-times.
 */
package cl.teldarix.erp.velnevex

import java.time.LocalDateTime

internal data class RsvSlot(val reservation: ErpReservationInfo, val start: LocalDateTime, val end: LocalDateTime)
