package cl.teldarix.erp.velnevex

/**
 * values() and ordinal follow this declaration order; reordering changes both.
 */
enum class PosConfigurationType {
    SALES,
    MINIMARKET,
    RESTAURANT,
    GROCERY,
    CLOTHING,
    CAFE_BAR,
}
