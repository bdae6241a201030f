/*
 * Six point-of-sale modes, each needing a branch in configurationLabel.
 */
package cl.teldarix.erp.core.model

enum class PosConfigurationType {
    SALES,
    MINIMARKET,
    RESTAURANT,
    GROCERY,
    CLOTHING,
    CAFE_BAR
}
