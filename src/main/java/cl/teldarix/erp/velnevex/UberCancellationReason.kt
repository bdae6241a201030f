/*
 * Pairs a cancellation reason code with its display label, visible only inside this module.
 */
package cl.teldarix.erp.velnevex

internal data class UberCancellationReason(val code: String, val label: String)
