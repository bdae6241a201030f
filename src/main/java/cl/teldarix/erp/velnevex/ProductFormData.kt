package cl.teldarix.erp.velnevex

/** Product form state. */
internal data class ProductFormData(
    val name:             String,
    val category:         String,
    val salePriceCents:   Long,
    val saleUnit:         String,
    val yieldAmount:      Int,
    val prepTimeMinutes:  Int,
    val description:      String,
    val status:           String,
    val ingredients:      List<IngredientDraft>,
)
