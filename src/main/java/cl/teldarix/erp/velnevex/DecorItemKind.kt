/*
 * Decor item kinds, each with a Spanish display label.
 */
package cl.teldarix.erp.velnevex

enum class DecorItemKind(val label: String) {
    SOFA("Sofá"),
    ARMCHAIR("Sillón"),
    COUNTER("Barra"),
    PLANT("Planta"),
    STAIRS_MARK("Escalera"),
    CUSTOM("Decor");

    companion object {
        /**
         * Case-insensitive name match, so "sofa" gives SOFA; unmatched values give CUSTOM.
         */
        fun of(value: String): DecorItemKind =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: CUSTOM
    }
}
