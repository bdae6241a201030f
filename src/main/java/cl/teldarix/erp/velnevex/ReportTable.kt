/*
 * Holds a report table as column headers and rows of string cells, with emptyLabel defaulting to a
 * Spanish no-data message.
 */
package cl.teldarix.erp.velnevex

internal data class ReportTable(
    val columns: List<String>,
    val rows: List<List<String>>,
    val emptyLabel: String = "No hay datos para este informe en el periodo seleccionado.",
)
