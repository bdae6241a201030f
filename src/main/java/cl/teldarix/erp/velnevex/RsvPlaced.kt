/*
 * Pairs a reservation slot with a column index and a column count.
 */
package cl.teldarix.erp.velnevex

internal data class RsvPlaced(val slot: RsvSlot, val col: Int, val cols: Int)
