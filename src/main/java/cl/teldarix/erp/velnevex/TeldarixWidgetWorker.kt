/*
 * Runs a repeating refresh on an IO coroutine scope with a supervisor job, so one failed launch
 * does not cancel the others. Each refresh reads the base URL and credentials from a private
 * preferences file and fetches an overview through ErpApi. It then writes formatted metrics and
 * three prebuilt detail texts back into that same file and asks TeldarixWidgetProvider to redraw
 * every widget. The job field is the only state the worker holds itself, and it marks whether a
 * loop is running.
 */
package cl.teldarix.erp.velnevex

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background worker that refreshes widget data using the ErpApi layer.
 * Credentials (access_token, business_id, api_base_url) are read from SharedPreferences.
 */
object TeldarixWidgetWorker {

    private const val TAG = "TeldarixWidgetWorker"
    private const val PREFS_NAME = "teldarix_widget_prefs"
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null

    /**
     * Starts the widget polling loop.
     * Fetches data from the API every 15 minutes while running.
     */
    fun start(context: Context) {
        // A second start while the loop is active launches nothing; once stop has cleared job,
        // start can launch a new loop.
        if (job?.isActive == true) return

        job = scope.launch {
            while (isActive) {
                try {
                    refreshData(context)
                } catch (e: Exception) {
                    // Catching inside the loop stops one failed refresh from ending polling, since
                    // the delay and the next iteration still run.
                    Log.e(TAG, "Widget refresh error: ${e.message}")
                }
                // 15 * 60 * 1000 = 900,000 ms between the end of one refresh and the start of the
                // next.
                delay(15 * 60 * 1000L) // 15 minutes
            }
        }

        // Initial fetch
        scope.launch {
            try {
                refreshData(context)
            } catch (e: Exception) {}
        }
    }

    /**
     * Stops the widget polling loop.
     */
    fun stop(context: Context) {
        // Only the tracked loop is cancelled; the one-shot launch in start is not held in job.
        job?.cancel()
        job = null
    }

    private suspend fun refreshData(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString("access_token", null)
        val businessId = prefs.getString("business_id", null)
        val apiBaseUrl = prefs.getString("api_base_url", null)

        // These early returns skip TeldarixWidgetProvider.updateAll, so widgets are redrawn only
        // when a base URL, token and business id are all stored.
        if (apiBaseUrl == null) return

        if (token == null || businessId == null) {
            Log.d(TAG, "No credentials stored, skipping refresh")
            return
        }

        try {
            // Fetch overview
            val overview = ErpApi.fetchOverview(apiBaseUrl, token, businessId)

            // Store scalar metrics + detail strings in SharedPreferences
            if (overview != null) {
                // When overview is null nothing is written, but the provider update below still
                // runs and widgets show the values stored earlier.
                val editor = prefs.edit()

                editor.putBoolean("workday_open", overview.workdayOpen)
                // A missing sales total counts as 0 cents and is stored as "$0".
                editor.putString("sales_today", formatCurrency(overview.todaySalesCents ?: 0))
                editor.putInt("sales_count", overview.todaySalesCount ?: 0)
                editor.putInt("critical_stock", overview.lowStockCount ?: 0)
                editor.putInt("total_products", overview.totalProducts ?: 0)
                editor.putInt("active_employees", overview.activeEmployees ?: 0)
                editor.putInt("total_employees", overview.totalEmployees ?: 0)

                // Pre-built detail strings
                editor.putString("ventas_detail", buildVentasDetail(overview))
                editor.putString("inventario_detail", buildInventarioDetail(overview))
                editor.putString("equipo_detail", buildEquipoDetail(overview))

                editor.apply()

                Log.d(TAG, "Widget data refreshed")
            }
        } catch (e: Exception) {
            // A failed fetch is only logged, and control falls through to the widget update.
            Log.e(TAG, "API fetch error: ${e.message}")
        }

        // Notify all widgets to update
        TeldarixWidgetProvider.updateAll(context)
    }

    private fun formatCurrency(cents: Long): String {
        // Integer division drops the cents, so 19,999 cents becomes 199 pesos.
        val pesos = cents / 100
        return when {
            // For example, 250,000,000 cents gives 2,500,000 pesos and "$2.5M", and 123,400 cents
            // gives 1,234 pesos and "$1K". String.format uses the default locale, so the decimal
            // separator can differ.
            pesos >= 1_000_000 -> "$${String.format("%.1f", pesos / 1_000_000.0)}M"
            pesos >= 1_000 -> "$${String.format("%.0f", pesos / 1_000.0)}K"
            else -> "$$pesos"
        }
    }

    private fun buildVentasDetail(overview: WidgetOverview): String {
        // At most three recent sales are listed, and trim removes the final line break left by the
        // last appendLine.
        return buildString {
            appendLine("Ventas de hoy")
            appendLine("Total: ${formatCurrency(overview.todaySalesCents ?: 0)}")
            appendLine("Transacciones: ${overview.todaySalesCount ?: 0}")
            appendLine()
            appendLine("Ultimas ventas:")
            (overview.recentSales ?: emptyList()).take(3).forEach { s ->
                appendLine("  ${s.customerName}: ${formatCurrency(s.totalCents)}")
            }
        }.trim()
    }

    private fun buildInventarioDetail(overview: WidgetOverview): String {
        return buildString {
            appendLine("Resumen de inventario")
            appendLine("Total productos: ${overview.totalProducts ?: 0}")
            appendLine("Stock critico: ${overview.lowStockCount ?: 0}")
            appendLine()
            appendLine("Productos criticos:")
            (overview.criticalProducts ?: emptyList()).take(3).forEach { it ->
                appendLine("  ${it.name}: ${it.stock} ${it.unit}")
            }
        }.trim()
    }

    private fun buildEquipoDetail(overview: WidgetOverview): String {
        return buildString {
            appendLine("Equipo de trabajo")
            // Shows active over total, for example "Activos: 3/5", with missing counts shown as 0.
            appendLine("Activos: ${overview.activeEmployees ?: 0}/${overview.totalEmployees ?: 0}")
            appendLine()
            appendLine("Empleados:")
            (overview.employees ?: emptyList()).take(3).forEach { emp ->
                appendLine("  ${emp.name}: ${if (emp.isCheckedIn) "En linea" else "Fuera"}")
            }
        }.trim()
    }
}
