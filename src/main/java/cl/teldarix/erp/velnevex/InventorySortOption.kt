/*
 * Lists the inventory sort choices, each carrying the Spanish label shown to the user.
 */
package cl.teldarix.erp.velnevex

enum class InventorySortOption(val label: String) {
    ALPHA_ASC("A → Z"),
    ALPHA_DESC("Z → A"),
    STOCK_CRITICO("Stock crítico"),
    MAS_VENDIDOS("Más vendidos"),
    MENOS_VENDIDOS("Menos vendidos"),
    PRICE_ASC("Precio ↑"),
    PRICE_DESC("Precio ↓")
}
