/*
 * Lists the six business experience categories, including GENERIC.
 */
package cl.teldarix.erp.core.model

enum class BusinessExperience {
    RETAIL,
    FOOD_SERVICE,
    GROCERY,
    CLOTHING,
    CAFE_BAR,
    GENERIC
}
