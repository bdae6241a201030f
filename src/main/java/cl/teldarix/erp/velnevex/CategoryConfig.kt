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
