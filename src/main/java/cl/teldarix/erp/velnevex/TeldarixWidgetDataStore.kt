/*
 * Flattens an ERP bootstrap payload into a private SharedPreferences file for
 * TeldarixWidgetProvider, then asks the provider to refresh. saveFromBootstrap writes the token,
 * selected business, counts and formatted text in one editor and applies it before updateAll, so
 * reads that follow see the new values. The private builders make multi-line detail text from the
 * same status filters used for the counts. saveBusinessesList rewrites only the business list, in
 * the same "id|name;..." encoding.
 */
package cl.teldarix.erp.velnevex

import android.content.Context

object TeldarixWidgetDataStore {
  private const val PREFS_NAME = "teldarix_widget_prefs"

  fun saveFromBootstrap(context: Context, bootstrap: ErpBootstrap, businessId: String?, apiBaseUrl: String) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val overview = bootstrap.overview
    val editor = prefs.edit()

    editor.putString("access_token", bootstrap.login.accessToken)
    editor.putString("business_id", businessId ?: "")
    editor.putString("api_base_url", apiBaseUrl)
    // A null businessId or an id with no match falls back to the name "Mi Negocio".
    editor.putString("business_name", bootstrap.businesses.find { it.stableId == businessId }?.name ?: "Mi Negocio")
    // Stored as "id|name" entries separated by ';', skipping inactive businesses
    val businessesStr = bootstrap.businesses.filter { !it.status.equals("INACTIVE", ignoreCase = true) }
        .joinToString(";") { "${it.stableId}|${it.name}" }
    editor.putString("businesses_json", businessesStr)
    editor.putBoolean("workday_open", overview.activeWorkday != null)

    // Only PAID or FULFILLED sales count. No date filter is applied here, so the "today" figures
    // cover whatever recentSales holds.
    val todaySales = overview.recentSales.filter { it.status == "PAID" || it.status == "FULFILLED" }
    val todayTotal = todaySales.sumOf { it.totalCents }
    editor.putString("sales_today", formatCurrencyWidget(todayTotal))
    editor.putInt("sales_count", todaySales.size)

    val activeInventory = overview.inventorySnapshot.filter { it.status == "ACTIVE" }
    // The threshold is raised to at least 1.0. With minimum 0, stock 1 counts as critical and
    // stock 2 does not.
    val criticalStock = activeInventory.count { it.stock <= it.minimumStock.coerceAtLeast(1.0) }
    editor.putInt("total_products", activeInventory.size)
    editor.putInt("critical_stock", criticalStock)

    val activeEmployees = overview.attendance.count { it.status == "CHECKED_IN" }
    editor.putInt("active_employees", activeEmployees)
    editor.putInt("total_employees", bootstrap.team.salespeople.size)

    editor.putString("ventas_detail", buildVentasDetail(overview))
    editor.putString("inventario_detail", buildInventarioDetail(overview))
    editor.putString("equipo_detail", buildEquipoDetail(bootstrap))

    // Takes the first qualifying sale in recentSales order. If there is none, an empty string
    // replaces any earlier value.
    val lastSale = overview.recentSales.firstOrNull { it.status == "PAID" || it.status == "FULFILLED" }
    if (lastSale != null) {
      val customerName = lastSale.customerName.ifBlank { "Cliente" }
      val formattedTotal = formatCurrencyWidget(lastSale.totalCents)
      editor.putString("last_sale", "Ultima: $customerName — $formattedTotal")
    } else {
      editor.putString("last_sale", "")
    }

    editor.apply()
    // Runs after apply so the provider reads the values just written.
    TeldarixWidgetProvider.updateAll(context)
  }

  fun saveBusinessesList(context: Context, businesses: List<ErpBusiness>) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val str = businesses.filter { !it.status.equals("INACTIVE", ignoreCase = true) }
        .joinToString(";") { "${it.stableId}|${it.name}" }
    prefs.edit().putString("businesses_json", str).apply()
  }

  private fun formatCurrencyWidget(cents: Long): String {
    // Integer division drops the cents. For example, 123456789 cents becomes 1234567 and then
    // "$1.2M", and 150000 cents becomes 1500 and then "$2K" because %.0f rounds half up. The
    // format uses the default locale, so the decimal separator can differ.
    val rounded = cents / 100
    return if (rounded >= 1_000_000) "$" + "%.1f".format(rounded / 1_000_000.0) + "M"
    else if (rounded >= 1_000) "$" + "%.0f".format(rounded / 1_000.0) + "K"
    else "$$rounded"
  }

  private fun buildVentasDetail(overview: ErpOverviewResponse): String {
    val sb = StringBuilder()
    val today = overview.recentSales.filter { it.status == "PAID" || it.status == "FULFILLED" }
    sb.appendLine("Ventas de hoy")
    sb.appendLine("Total: " + formatCurrencyWidget(today.sumOf { it.totalCents }))
    sb.appendLine("Transacciones: " + today.size)
    sb.appendLine()
    sb.appendLine("Ultimas ventas:")
    // Lists at most three sales, in list order.
    today.take(3).forEach { sale ->
      val name = sale.customerName.ifBlank { "Cliente" }
      sb.appendLine("  $name: ${formatCurrencyWidget(sale.totalCents)}")
    }
    // trim removes the trailing newline left by the last appendLine.
    return sb.toString().trim()
  }

  private fun buildInventarioDetail(overview: ErpOverviewResponse): String {
    val sb = StringBuilder()
    val active = overview.inventorySnapshot.filter { it.status == "ACTIVE" }
    val critical = active.filter { it.stock <= it.minimumStock.coerceAtLeast(1.0) }
    sb.appendLine("Resumen de inventario")
    sb.appendLine("Total productos: ${active.size}")
    sb.appendLine("Stock critico: ${critical.size}")
    sb.appendLine()
    sb.appendLine("Productos criticos:")
    critical.take(3).forEach { item ->
      sb.appendLine("  ${item.name}: ${item.stock.toInt()} ${item.unit.ifBlank { "ud" }}")
    }
    return sb.toString().trim()
  }

  private fun buildEquipoDetail(bootstrap: ErpBootstrap): String {
    val sb = StringBuilder()
    val team = bootstrap.team.salespeople
    val active = bootstrap.overview.attendance.count { it.status == "CHECKED_IN" }
    sb.appendLine("Equipo de trabajo")
    sb.appendLine("Activos: $active/${team.size}")
    sb.appendLine()
    sb.appendLine("Empleados:")
    team.take(3).forEach { emp ->
      val checkedIn = bootstrap.overview.attendance.any { it.salespersonId == emp.id && it.status == "CHECKED_IN" }
      val status = if (checkedIn) "En linea" else "Fuera"
      sb.appendLine("  ${emp.name.ifBlank { emp.email }}: $status")
    }
    return sb.toString().trim()
  }
}
