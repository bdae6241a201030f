/*
 * Describes one report by its id, display title and group.
 */
package cl.teldarix.erp.velnevex

internal data class ReportDef(val id: String, val title: String, val group: String)
