package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Either list left out of the input decodes as empty instead of failing.
 */
@Serializable
data class CategoryConfig(
    val inventory: List<CategoryItem> = emptyList(),
    val products: List<CategoryItem> = emptyList()
)

/** Categorías de inventario de un negocio nuevo, antes de que el ERP mande las suyas. */
val DEFAULT_INVENTORY_CATEGORIES = listOf(
    CategoryItem("bebidas", "Bebidas", "Coffee", isDefault = true),
    CategoryItem("abarrotes", "Abarrotes", "ShoppingBasket", isDefault = true),
    CategoryItem("insumos", "Insumos", "Package", isDefault = true),
    CategoryItem("otros", "Otros", "Tag", isDefault = true),
)

/** Categorías de productos preparados de un negocio nuevo. */
val DEFAULT_PRODUCT_CATEGORIES = listOf(
    CategoryItem("platos", "Platos", "Utensils", isDefault = true),
    CategoryItem("postres", "Postres", "Cake", isDefault = true),
    CategoryItem("bebestibles", "Bebestibles", "Wine", isDefault = true),
)
