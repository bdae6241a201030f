package cl.teldarix.erp.velnevex

/** Guías de centro (vertical y horizontal). */
private data class GuideLines(
    val vCenter: Boolean = false,
    val hCenter: Boolean = false,
)
