package cl.teldarix.erp.velnevex

/**
 * The kind of semantic zone:
 * TERRACE / VIP / WC / BAR / KITCHEN / ENTRANCE / CUSTOM
 */
enum class ZoneAreaKind(val label: String) {
    TERRACE("Terraza"),
    VIP("VIP"),
    WC("WC"),
    BAR("Barra"),
    KITCHEN("Cocina"),
    ENTRANCE("Entrada"),
    CUSTOM("Zona");

    companion object {
        /**
         * Matches enum names ignoring case; unknown or empty values fall back to CUSTOM.
         */
        fun of(value: String): ZoneAreaKind =
            entries.firstOrNull { it.name.equals(value, true) } ?: CUSTOM
    }
}
