/*
 * Immutable value holding a business id, salesperson id, gerencia step and mode flag.
 */
package cl.teldarix.erp.velnevex

data class NavigationState(
    val businessId: String?,
    val salespersonId: String?,
    val gerenciaStep: Int,
    val gerenciaMode: Boolean
)
