package cl.teldarix.erp.velnevex

/** Guías de centro (vertical y horizontal). */
internal data class GuideLines(
    val vCenter: Boolean = false,
    val hCenter: Boolean = false,
)
