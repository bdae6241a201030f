package cl.teldarix.erp.velnevex

/** Borrador editable de un ingrediente. */
internal data class IngredientDraft(
    val inventoryItemId: String = "",
    val quantity: String = "1",
    val usageUnit: String = "unidad",
    val optional: Boolean = false,
    val optionalPriceCents: String = "0",
    val notes: String = "",
)
