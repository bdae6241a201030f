/*
 * Holds table summaries and an optional floor configuration; absent fields default to empty or
 * null.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpTablesResponse(
    val tables: List<TableSummary> = emptyList(),
    val floorConfig: FloorConfig? = null,
)
