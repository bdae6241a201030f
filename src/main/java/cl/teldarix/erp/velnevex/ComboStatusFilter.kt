/*
 * Three combo status filter choices, each carrying its display label.
 */
package cl.teldarix.erp.velnevex

enum class ComboStatusFilter(val label: String) {
    ALL("Todos"),
    ACTIVE("Activos"),
    INACTIVE("Inactivos"),
}
