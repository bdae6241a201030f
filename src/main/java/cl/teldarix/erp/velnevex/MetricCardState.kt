package cl.teldarix.erp.velnevex

/**
 * Private to this file; each field is display-ready text.
 */
private data class MetricCardState(
    val label: String,
    val value: String,
    val detail: String
)
