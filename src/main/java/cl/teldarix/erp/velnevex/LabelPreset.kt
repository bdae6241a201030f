package cl.teldarix.erp.velnevex

/** Define un tamaño de etiqueta (W × H). */
private data class LabelPreset(val w: Int, val h: Int, val label: String)
