/*
 * Holds one report figure as text: a label, a value and optional detail, which defaults to empty.
 */
package cl.teldarix.erp.velnevex

internal data class ReportKpi(
    val label: String,
    val value: String,
    val detail: String = "",
)
