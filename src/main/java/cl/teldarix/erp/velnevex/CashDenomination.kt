/*
 * Immutable holder pairing a Long value with a display label and kind string.
 */
package cl.teldarix.erp.velnevex

data class CashDenomination(
    val value: Long,
    val label: String,
    val kind: String
)
