/*
 * Renders a home-screen widget with four tabs from values kept in one shared preferences file, and
 * switches tabs when they are tapped. Each render reads the active tab key and every data key,
 * fills all four tab panels, shows only the active one, styles the tab labels and wires the click
 * intents. A tab tap comes back as a broadcast to this provider; onReceive stores the new tab and
 * re-renders every placed instance through updateAll. New data values appear only on the next
 * render. Lifecycle callbacks start and stop TeldarixWidgetWorker.
 */
package cl.teldarix.erp.velnevex

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TeldarixWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val PREFS_NAME = "teldarix_widget_prefs"
        /**
         * Holds one of the four tab ids; any other stored value hides every content panel and
         * leaves no tab highlighted, because all checks use plain equality.
         */
        private const val KEY_ACTIVE_TAB = "active_tab"

        // Tab actions
        private const val ACTION_TAB_RESUMEN = "cl.teldarix.erp.TAB_RESUMEN"
        private const val ACTION_TAB_VENTAS = "cl.teldarix.erp.TAB_VENTAS"
        private const val ACTION_TAB_INVENTARIO = "cl.teldarix.erp.TAB_INVENTARIO"
        private const val ACTION_TAB_EQUIPO = "cl.teldarix.erp.TAB_EQUIPO"
        private const val ACTION_OPEN_APP = "cl.teldarix.erp.OPEN_APP"

        /**
         * Looks up every placed instance of this provider and renders each one. With no widget on
         * screen the id array is empty and nothing happens.
         */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(
                ComponentName(context, TeldarixWidgetProvider::class.java)
            )
            for (id in ids) {
                updateWidget(context, manager, id)
            }
        }

        /**
         * Builds a new RemoteViews each time and sends it whole through updateAppWidget, so every
         * text, visibility and click handler has to be set on every render.
         */
        private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_teldarix)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // getString may return null, so the elvis operator falls back to the first tab.
            val activeTab = prefs.getString(KEY_ACTIVE_TAB, "resumen") ?: "resumen"

            // Header
            val now = Calendar.getInstance()
            // Spanish weekday names come out lowercase, which is why the next lines capitalise
            // only the first character. The time below uses the device locale with a 24-hour
            // pattern.
            val dateStr = SimpleDateFormat("EEEE, d MMMM yyyy", Locale("es", "CL")).format(now.time)
            val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now.time)
            views.setTextViewText(R.id.widget_time, timeStr)
            views.setTextViewText(R.id.widget_date, dateStr.replaceFirstChar { it.uppercase() })

            val businessName = prefs.getString("business_name", "Mi Negocio") ?: "Mi Negocio"
            views.setTextViewText(R.id.widget_business_name, businessName)

            val workdayOpen = prefs.getBoolean("workday_open", false)
            views.setTextViewText(R.id.widget_workday_status, if (workdayOpen) "Jornada abierta" else "Jornada cerrada")

            // Data
            val salesToday = prefs.getString("sales_today", "\$0") ?: "\$0"
            // These defaults apply until a key is first written, so a fresh widget shows "0
            // transacciones", "0 productos" and "0/0".
            val salesCount = prefs.getInt("sales_count", 0)
            val criticalStock = prefs.getInt("critical_stock", 0)
            val totalProducts = prefs.getInt("total_products", 0)
            val activeEmployees = prefs.getInt("active_employees", 0)
            val totalEmployees = prefs.getInt("total_employees", 0)
            val equipoDetail = prefs.getString("equipo_detail", "") ?: ""
            val lastSale = prefs.getString("last_sale", "") ?: ""

            // Resumen tab
            views.setTextViewText(R.id.widget_sales_today, salesToday)
            views.setTextViewText(R.id.widget_sales_count, "$salesCount transacciones")
            views.setTextViewText(R.id.widget_critical_stock, criticalStock.toString())
            views.setTextViewText(R.id.widget_total_products, "$totalProducts productos")
            // Shows online over total; for example, 3 and 5 give "3/5".
            views.setTextViewText(R.id.widget_active_employees, "$activeEmployees/$totalEmployees")
            // ifBlank treats both an empty string and a whitespace-only one as missing.
            views.setTextViewText(R.id.widget_last_sale, lastSale.ifBlank { "Sin ventas recientes" })

            // Show/hide tab contents
            views.setViewVisibility(R.id.content_resumen, if (activeTab == "resumen") View.VISIBLE else View.GONE)
            // GONE removes a panel from the layout entirely, so only the matching panel takes up
            // space.
            views.setViewVisibility(R.id.content_ventas, if (activeTab == "ventas") View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.content_inventario, if (activeTab == "inventario") View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.content_equipo, if (activeTab == "equipo") View.VISIBLE else View.GONE)

            // Fill details for each tab
            val ventasDetail = prefs.getString("ventas_detail", "") ?: ""
            val inventarioDetail = prefs.getString("inventario_detail", "") ?: ""

            // Ventas tab data
            views.setTextViewText(R.id.widget_ventas_total, salesToday)
            // Hidden panels are filled as well, so every panel already holds current text
            // whichever tab is showing.
            views.setTextViewText(R.id.widget_ventas_count_detail, "$salesCount ventas")
            views.setTextViewText(R.id.widget_ventas_detail, ventasDetail.ifBlank { "Sin ventas recientes" })

            // Inventario tab data
            views.setTextViewText(R.id.widget_inv_total, totalProducts.toString())
            views.setTextViewText(R.id.widget_inv_critical, criticalStock.toString())
            views.setTextViewText(R.id.widget_inventario_detail, inventarioDetail.ifBlank { "Sin productos criticos" })

            // Equipo tab data
            views.setTextViewText(R.id.widget_eq_online, "$activeEmployees/$totalEmployees")
            views.setTextViewText(R.id.widget_equipo_detail, equipoDetail.ifBlank { "Sin empleados" })

            // Tab styles
            updateTabStyles(views, activeTab)

            // Click handlers for tabs
            views.setOnClickPendingIntent(R.id.tab_resumen, getTabPendingIntent(context, ACTION_TAB_RESUMEN))
            views.setOnClickPendingIntent(R.id.tab_ventas, getTabPendingIntent(context, ACTION_TAB_VENTAS))
            views.setOnClickPendingIntent(R.id.tab_inventario, getTabPendingIntent(context, ACTION_TAB_INVENTARIO))
            views.setOnClickPendingIntent(R.id.tab_equipo, getTabPendingIntent(context, ACTION_TAB_EQUIPO))

            // Open app button
            views.setOnClickPendingIntent(R.id.action_open_app, getOpenAppPendingIntent(context))

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Sets each tab's label, its colour and its background from whether it matches activeTab.
         * An unknown activeTab leaves all four tabs styled as inactive.
         */
        private fun updateTabStyles(views: RemoteViews, activeTab: String) {
            val tabs = listOf(
                Triple(R.id.tab_resumen, "resumen", "Resumen"),
                Triple(R.id.tab_ventas, "ventas", "Ventas"),
                Triple(R.id.tab_inventario, "inventario", "Inventario"),
                Triple(R.id.tab_equipo, "equipo", "Equipo")
            )

            for ((viewId, tabId, label) in tabs) {
                val isActive = activeTab == tabId
                views.setTextViewText(viewId, label)
                // The colours are ARGB. 0xFFFFFFFF is opaque white and 0x80FFFFFF is white at
                // about half alpha. toInt() is needed because these hex literals are Long in
                // Kotlin.
                views.setTextColor(viewId, if (isActive) 0xFFFFFFFF.toInt() else 0x80FFFFFF.toInt())
                if (isActive) {
                    views.setInt(viewId, "setBackgroundResource", R.drawable.tab_selected)
                } else {
                    // A resource id of 0 removes the background, taking away the selected
                    // drawable.
                    views.setInt(viewId, "setBackgroundResource", 0)
                }
            }
        }

        /**
         * Makes an explicit broadcast back to this provider. The request code comes from the
         * action's hashCode, so each tab gets its own PendingIntent. FLAG_IMMUTABLE stops the host
         * from changing the intent.
         */
        private fun getTabPendingIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(context, TeldarixWidgetProvider::class.java).apply {
                this.action = action
            }
            return PendingIntent.getBroadcast(
                context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP reuses an
         * existing MainActivity and finishes any activities above it.
         */
        private fun getOpenAppPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            return PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
        // A process started again by the system has lost the polling loop; start() is a no-op
        // while it runs.
        TeldarixWidgetWorker.start(context)
    }

    /**
     * Runs when the first instance of this widget is placed.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        TeldarixWidgetWorker.start(context)
    }

    /**
     * Runs when the last instance is removed, so the worker stops only once no widget is left.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        TeldarixWidgetWorker.stop(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive first dispatches the standard widget broadcasts to onUpdate, onEnabled
        // and onDisabled. Actions not listed below are ignored here.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_TAB_RESUMEN -> switchTab(context, "resumen")
            ACTION_TAB_VENTAS -> switchTab(context, "ventas")
            ACTION_TAB_INVENTARIO -> switchTab(context, "inventario")
            ACTION_TAB_EQUIPO -> switchTab(context, "equipo")
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so the reads in
     * updateAll already see the new tab. Every placed instance is re-rendered, and all of them
     * share one active tab.
     */
    private fun switchTab(context: Context, tab: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_TAB, tab)
            .apply()
        updateAll(context)
    }
}
