/*
 * Keeps one in-memory category configuration, holding an inventory list and a product list, that
 * every method reads or replaces as a whole. The two list properties show the built-in defaults
 * whenever a stored list is empty. Edits match entries by id, additions append entries with
 * clock-based ids, and removals never drop default entries. toJson and fromJson carry the whole
 * configuration through kotlinx serialization.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.json.Json

object CategoryStore {
    private var config: CategoryConfig = CategoryConfig(DEFAULT_INVENTORY_CATEGORIES, DEFAULT_PRODUCT_CATEGORIES)

    val inventoryCategories: List<CategoryItem>
        get() = config.inventory.ifEmpty { DEFAULT_INVENTORY_CATEGORIES }

    val productCategories: List<CategoryItem>
        get() = config.products.ifEmpty { DEFAULT_PRODUCT_CATEGORIES }

    fun getConfig(): CategoryConfig = config

    fun updateConfig(newConfig: CategoryConfig) {
        // An empty list in newConfig keeps the current list, so passing an empty inventory
        // replaces only the products.
        config = CategoryConfig(
            inventory = newConfig.inventory.ifEmpty { config.inventory },
            products = newConfig.products.ifEmpty { config.products }
        )
    }

    fun updateInventoryCategory(id: String, name: String, iconName: String) {
        config = config.copy(inventory = config.inventory.map {
            if (it.id == id) it.copy(name = name, iconName = iconName) else it
        })
    }

    fun updateProductCategory(id: String, name: String, iconName: String) {
        config = config.copy(products = config.products.map {
            if (it.id == id) it.copy(name = name, iconName = iconName) else it
        })
    }

    fun addInventoryCategory(name: String, iconName: String) {
        // The id is this prefix followed by the current epoch milliseconds.
        val newId = "inv-custom-${System.currentTimeMillis()}"
        config = config.copy(inventory = config.inventory + CategoryItem(newId, name, iconName))
    }

    fun addProductCategory(name: String, iconName: String) {
        val newId = "prod-custom-${System.currentTimeMillis()}"
        config = config.copy(products = config.products + CategoryItem(newId, name, iconName))
    }

    fun removeInventoryCategory(id: String) {
        // An entry is kept if its id differs or it is a default, so removal by id never drops a
        // default.
        config = config.copy(inventory = config.inventory.filter { it.id != id || it.isDefault })
    }

    fun removeProductCategory(id: String) {
        config = config.copy(products = config.products.filter { it.id != id || it.isDefault })
    }

    fun toJson(): String = Json.encodeToString(CategoryConfig.serializer(), config)

    fun fromJson(json: String) {
        try {
            // A decoded empty list is stored as is, but the list properties still fall back to the
            // defaults.
            config = Json.decodeFromString(CategoryConfig.serializer(), json)
        } catch (_: Throwable) {
            // keep the current config
        }
    }
}
