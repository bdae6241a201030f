package cl.teldarix.erp.velnevex

private enum class BusinessExperience {
    RETAIL,
    FOOD_SERVICE,
    GROCERY,
    CLOTHING,
    CAFE_BAR,
    GENERIC,
}

/**
 * Must stay private because it exposes the file-private BusinessExperience.
 */
private data class BusinessProfileState(
    val label: String,
    val description: String,
    val experience: BusinessExperience,
)
