/*
 * Lists the selectable report periods, each with its Spanish display label.
 */
package cl.teldarix.erp.velnevex

internal enum class ReportRange(val label: String) {
    HOY("Hoy"), AYER("Ayer"), SEMANA("Esta semana"),
    MES("Este mes"), ANIO("Este año"), RANGO("Rango personalizado"), TODO("Todo")
}
