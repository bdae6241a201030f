package cl.teldarix.erp.velnevex

/** Estado configurable. */
data class CustomTableStatus(
    val key: String,
    val label: String,
    val bgColor: Long,
    val accentColor: Long
)
