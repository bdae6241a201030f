/*
 * Holds a snapshot of business figures and lists, where every field except workdayOpen defaults to
 * null and workdayOpen defaults to false, so partly filled overviews can be built.
 */
package cl.teldarix.erp.velnevex

data class WidgetOverview(
    val businessName: String? = null,
    val workdayOpen: Boolean = false,
    val todaySalesCents: Long? = null,
    val todaySalesCount: Int? = null,
    val totalProducts: Int? = null,
    val lowStockCount: Int? = null,
    val activeEmployees: Int? = null,
    val totalEmployees: Int? = null,
    val recentSales: List<WidgetSale>? = null,
    val criticalProducts: List<WidgetInventoryItem>? = null,
    val employees: List<WidgetEmployee>? = null,
)
