/*
 * Identifies a connected store by id and name, keeping its integration status as raw text.
 */
package cl.teldarix.erp.velnevex

data class UberEatsConnectedStore(
    val storeId: String,
    val name: String,
    val integrationStatus: String,
)
