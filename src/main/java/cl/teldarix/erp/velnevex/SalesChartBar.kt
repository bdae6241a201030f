/*
 * One sales-chart bar: display text plus a whole-number value.
 */
package cl.teldarix.erp.velnevex

private data class SalesChartBar(
    val label: String,
    val caption: String,
    val value: Long,
)
