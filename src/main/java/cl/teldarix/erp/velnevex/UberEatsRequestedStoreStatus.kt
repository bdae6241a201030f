/*
 * Lists the two states a store can be asked to switch to: online or offline.
 */
package cl.teldarix.erp.velnevex

enum class UberEatsRequestedStoreStatus {
    ONLINE,
    OFFLINE,
}
