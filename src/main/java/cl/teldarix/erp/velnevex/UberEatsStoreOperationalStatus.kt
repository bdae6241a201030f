/*
 * Holds a store's status as raw text, plus an offline reason that callers may omit.
 */
package cl.teldarix.erp.velnevex

data class UberEatsStoreOperationalStatus(
    val status: String,
    val offlineReason: String = "",
)
