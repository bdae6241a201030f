/*
 * Stock filter choices, each carrying the Spanish label shown to users.
 */
package cl.teldarix.erp.velnevex

internal enum class StockFilter(val label: String) {
    ALL("Todos"), LOW("Stock bajo"), OUT("Agotados"), GRANEL("Granel")
}
