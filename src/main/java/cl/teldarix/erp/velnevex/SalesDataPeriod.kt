/*
 * Names four reporting periods, each with a Spanish display label.
 */
package cl.teldarix.erp.velnevex

enum class SalesDataPeriod(val label: String) {
    TODAY("Hoy"),
    WEEK("Últimos 7 días"),
    MONTH("Últimos 30 días"),
    ALL("Acumulado")
}
