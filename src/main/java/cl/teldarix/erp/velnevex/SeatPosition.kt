/*
 * Lists the four sides a seat can take.
 */
package cl.teldarix.erp.velnevex

enum class SeatPosition { TOP, BOTTOM, LEFT, RIGHT }
