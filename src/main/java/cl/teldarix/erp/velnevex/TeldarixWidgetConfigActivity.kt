/*
 * Configuration screen for an app widget: it reads the widget id from the launching intent and
 * closes at once if the id is missing, otherwise it builds a small layout in code. A background
 * thread loads the business list, from a cached preferences string or from the API using the
 * stored session. Back on the UI thread it picks the saved business or the first one and stores
 * the choice, refreshes the widgets, starts the worker and returns RESULT_OK with the id. If
 * nothing loads, it shows an error and reveals a retry button that runs the same load again.
 */
package cl.teldarix.erp.velnevex

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.runBlocking

/**
 * Pantalla que Android abre al agregar el widget.
 * Al cargar: auto-selecciona el negocio guardado o el primero disponible y cierra.
 * Si no hay sesión: muestra mensaje de error y botón Reintentar.
 */
class TeldarixWidgetConfigActivity : Activity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var statusText: TextView

    private val widgetPrefs by lazy {
        getSharedPreferences("teldarix_widget_prefs", MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting RESULT_CANCELED first means any exit before the final setResult, such as back,
        // an invalid id or a failed load, reports cancellation, so the host drops the unconfigured
        // widget.
        setResult(RESULT_CANCELED)

        // Extras may be null; the elvis then yields the invalid id, which the check below turns
        // into an early finish.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish(); return
        }

        buildUI()
    }

    private fun buildUI() {
        // Density converts dp to pixels, e.g. 24 dp at density 2.0 gives 48 px of padding.
        val dp = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0D1117.toInt())
            setPadding((24 * dp).toInt(), (32 * dp).toInt(), (24 * dp).toInt(), (24 * dp).toInt())
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }

        root.addView(TextView(this).apply {
            text = "Teldarix ERP Widget"; setTextColor(0xFFFFFFFF.toInt())
            textSize = 22f; typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = android.view.Gravity.CENTER
        })

        statusText = TextView(this).apply {
            text = "Configurando el widget…\nSeleccionando el primer negocio de tu cuenta."
            setTextColor(0x80FFFFFF.toInt()); textSize = 14f
            gravity = android.view.Gravity.CENTER
            setPadding(0, (12 * dp).toInt(), 0, (24 * dp).toInt())
        }
        root.addView(statusText)

        // This button must stay the third child of root (after title and status), because
        // resolveAndFinish finds it by index 2.
        val retryBtn = Button(this).apply {
            text = "Reintentar"; setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xFFFF6A00.toInt()); textSize = 15f
            visibility = android.view.View.GONE
            setPadding((32 * dp).toInt(), (12 * dp).toInt(), (32 * dp).toInt(), (12 * dp).toInt())
            // Retry hides itself again and reruns the whole load-and-select path.
            setOnClickListener { visibility = android.view.View.GONE; statusText.text = "Configurando el widget…"; resolveAndFinish() }
        }
        root.addView(retryBtn)

        setContentView(root)
        resolveAndFinish()
    }

    /** Carga negocios (local o API), selecciona uno y cierra. */
    private fun resolveAndFinish() {
        // Loading runs off the main thread because loadBusinesses may block in runBlocking; views
        // are touched only inside runOnUiThread.
        Thread {
            val businesses = loadBusinesses()

            runOnUiThread {
                if (businesses.isEmpty()) {
                    statusText.text = "No se pudieron cargar los negocios.\n" +
                        "Inicia sesión en la app Teldarix ERP y vuelve a intentarlo."
                    val btn = (statusText.parent as? LinearLayout)?.getChildAt(2)
                    if (btn is Button) btn.visibility = android.view.View.VISIBLE
                    return@runOnUiThread
                }

                // Selecciona el negocio guardado previamente o el primero
                val saved = widgetPrefs.getString("business_id", "") ?: ""
                // If the saved id is empty or no longer listed, the first business is used; the
                // list is known non-empty here, so first() cannot throw.
                val selected = businesses.firstOrNull { it.first == saved } ?: businesses.first()

                widgetPrefs.edit()
                    .putString("business_id", selected.first)
                    .putString("business_name", selected.second.ifBlank { "Mi Negocio" })
                    .apply()

                // Called only after the selection has been written, with the same context, before
                // the result is set.
                TeldarixWidgetProvider.updateAll(this)
                TeldarixWidgetWorker.start(this)

                Toast.makeText(
                    this,
                    "Widget configurado con: ${selected.second.ifBlank { "Mi Negocio" }}",
                    Toast.LENGTH_SHORT
                ).show()

                setResult(RESULT_OK, Intent().apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                })
                finish()
            }
        }.start()
    }

    /**
     * Tries the cache, then the API; a missing token or base URL, an empty reply or any thrown
     * exception all give an empty list, which leads to the retry UI.
     */
    private fun loadBusinesses(): List<Pair<String, String>> {
        // Desde caché primero
        val cached = parseBusinesses(widgetPrefs.getString("businesses_json", null))
        if (cached.isNotEmpty()) return cached

        // Fallback: fetch directo desde API
        val prefs = getSharedPreferences("velnevex_session", MODE_PRIVATE)
        val token = prefs.getString("access_token", null) ?: return emptyList()
        val baseUrl = prefs.getString("api_base_url", null) ?: return emptyList()
        return runCatching {
            val list = runBlocking { ErpApi.fetchBusinesses(baseUrl, token) }
            if (list.isEmpty()) emptyList()
            else { TeldarixWidgetDataStore.saveBusinessesList(this, list); parseBusinesses(widgetPrefs.getString("businesses_json", null)) }
        }.getOrElse { emptyList() }
    }

    private fun parseBusinesses(stored: String?): List<Pair<String, String>> {
        if (stored.isNullOrBlank()) return emptyList()
        return try {
            // Entries are separated by ";" and split at the first "|" only:
            // "a1|Shop;b2|North|East;bad" gives (a1, Shop) and (b2, North|East), and drops "bad".
            stored.split(";").mapNotNull { entry ->
                val p = entry.split("|", limit = 2)
                if (p.size == 2) p[0] to p[1] else null
            }
        } catch (_: Exception) { emptyList() }
    }
}
