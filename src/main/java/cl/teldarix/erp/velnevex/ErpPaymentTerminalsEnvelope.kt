/*
 * Serializable wrapper for payment terminals; an absent terminals field decodes as an empty list.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
internal data class ErpPaymentTerminalsEnvelope(val terminals: List<ErpPaymentTerminal> = emptyList())
