/*
 * Pairs each product status filter with a label and a status string. ALL carries null instead of a
 * status.
 */
package cl.teldarix.erp.velnevex

private enum class ProductStatusFilter(val label: String, val status: String?) {
    ALL("Todos", null),
    ACTIVE("Activos", "ACTIVE"),
    INACTIVE("Inactivos", "INACTIVE"),
    DRAFT("Borrador", "DRAFT")
}
