/*
 * Enumerates the three sales chart views, each carrying a long title, short name and subtitle
 * text.
 */
package cl.teldarix.erp.velnevex

private enum class SalesChartMode(val label: String, val short: String, val subtitle: String) {
    TREND("Tendencia de ventas", "Tendencia", "Ventas por día · últimos 7 días"),
    PRODUCTS("Productos más vendidos", "Productos", "Top 10 por ingresos"),
    EMPLOYEES("Empleados con mayor venta", "Empleados", "Top 10 por monto vendido"),
}
