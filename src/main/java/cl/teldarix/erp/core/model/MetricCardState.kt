/*
 * Immutable metric card value whose label, value and detail are all text.
 */
package cl.teldarix.erp.core.model

data class MetricCardState(
    val label: String,
    val value: String,
    val detail: String
)
