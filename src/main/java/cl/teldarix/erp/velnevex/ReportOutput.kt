/*
 * Bundles a report's result, and every part is optional: no KPIs, no table and no note by default.
 */
package cl.teldarix.erp.velnevex

internal data class ReportOutput(
    val kpis: List<ReportKpi> = emptyList(),
    val table: ReportTable? = null,
    val note: String? = null,
)
