/*
 * Robolectric tests of the home-screen widget, run against a local ErpServer that each test starts
 * fresh and shuts down afterwards. Each test places a TeldarixWidgetProvider widget through the
 * shadow AppWidgetManager. It then reads texts and visibilities from the views that the widget's
 * RemoteViews inflate, while the app, tab broadcasts, the widget worker or the config activity
 * change them. The checks wait on a condition rather than asserting at once, because the widget is
 * redrawn from a server fetch.
 */
package cl.teldarix.erp.velnevex

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import erpserver.ErpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var server: ErpServer
    /**
     * A getter rather than a stored value, so each read returns the application of the test that
     * is running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val widgets: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before fun up() { server = startServer() }
    /**
     * The worker and the app are shut before the server, so that none of their fetches runs
     * against a stopped server.
     */
    @After fun down() {
        TeldarixWidgetWorker.stop(ctx)
        closeApp()
        server.stop()
    }

    /** The widget as the home screen shows it: the text of [id] in the view its RemoteViews inflated. */
    private fun text(widget: Int, id: Int): String = widgets.getViewFor(widget).findViewById<TextView>(id)!!.text.toString()

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden; the !! throws if the
     * layout lacks the id.
     */
    private fun shown(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun j37WidgetShowsEachBootstrapSwitchesTabsAndOpensTheApp() {
        val widget = widgets.createWidget(TeldarixWidgetProvider::class.java, R.layout.widget_teldarix)
        // Before any data is fetched the widget shows this default name.
        assertEquals("Mi Negocio", text(widget, R.id.widget_business_name))
        val screen = management(server)
        screen.until { text(widget, R.id.widget_business_name) == "Café Andes" }
        assertEquals("Jornada abierta", text(widget, R.id.widget_workday_status))
        // The figures must agree across views: $20K over 3 transactions here reappears as "Total:
        // $20K" and "Transacciones: 3" in the sales pane below.
        assertEquals("$20K", text(widget, R.id.widget_sales_today))
        assertEquals("3 transacciones", text(widget, R.id.widget_sales_count))
        assertEquals("1", text(widget, R.id.widget_critical_stock))
        assertEquals("2/3", text(widget, R.id.widget_active_employees))
        assertEquals("Ultima: Ignacio Fuentes — $9K", text(widget, R.id.widget_last_sale))
        // A tab broadcast shows that tab's pane.
        ctx.sendBroadcast(Intent(ctx, TeldarixWidgetProvider::class.java).setAction("cl.teldarix.erp.TAB_VENTAS"))
        // Both halves are checked, so a tab switch must hide the summary pane as well as show the
        // sales one.
        screen.until { shown(widget, R.id.content_ventas) && !shown(widget, R.id.content_resumen) }
        assertTrue(text(widget, R.id.widget_ventas_detail).startsWith("Ventas de hoy\nTotal: $20K\nTransacciones: 3"))
        ctx.sendBroadcast(Intent(ctx, TeldarixWidgetProvider::class.java).setAction("cl.teldarix.erp.TAB_INVENTARIO"))
        screen.until { shown(widget, R.id.content_inventario) }
        assertTrue("Medialuna: 2 unidad" in text(widget, R.id.widget_inventario_detail))
        // "Abrir app" starts MainActivity.
        widgets.getViewFor(widget).findViewById<View>(R.id.action_open_app)!!.performClick()
        // nextStartedActivity takes the next intent the application started, which here is the one
        // fired by the click.
        assertEquals(MainActivity::class.java.name, shadowOf(ctx as android.app.Application).nextStartedActivity.component!!.className)
    }

    @Test
    fun workerRedrawsFromTheStandInsOverview() {
        val widget = widgets.createWidget(TeldarixWidgetProvider::class.java, R.layout.widget_teldarix)
        val screen = management(server)
        // Waits for the first redraw, so that closing the app happens after the app itself has
        // filled the widget.
        screen.until { text(widget, R.id.widget_active_employees) == "2/3" }
        // The app is closed, so no late bootstrap of its own redraws the widget over the worker's.
        closeApp()
        // Camila checks in elsewhere; the worker's fetch brings her onto the widget.
        runBlocking {
            val login = ErpApi.login(server.baseUrl, "demo@teldarix.cl", "demo1234")
            ErpApi.checkInEmployee(server.baseUrl, login.accessToken, "biz-cafe-andes", "wd-cafe-2", "sp-cafe-3")
        }
        // The worker began with the widget (onEnabled) and next fetches in 15 minutes; started anew it fetches at once.
        TeldarixWidgetWorker.stop(ctx)
        TeldarixWidgetWorker.start(ctx)
        // One more check-in than the 2 seen above, out of the same 3, gives 3/3.
        screen.until { text(widget, R.id.widget_active_employees) == "3/3" }
        assertTrue("Camila Rojas: En linea" in text(widget, R.id.widget_equipo_detail))
    }

    @Test
    fun configActivityTakesABusinessOfTheStoredSessionOrAsksToSignIn() {
        val widget = widgets.createWidget(TeldarixWidgetProvider::class.java, R.layout.widget_teldarix)
        // Builds a new config activity on each call, carrying the widget's id; setup() takes it
        // through create, start and resume.
        fun configure(): Activity = Robolectric.buildActivity(
            TeldarixWidgetConfigActivity::class.java,
            Intent(ctx, TeldarixWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget),
        ).setup().get()
        // No session: nothing to list, the widget is not placed.
        val refused = configure()
        // The refusal must be on screen while the activity is still open, before it finishes.
        Screen(refused).until { !refused.isFinishing && "Inicia sesión" in (refused.window.decorView.findViewsText()) }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
        // Signed in (no business chosen yet): the businesses come from the stand-in with the stored token.
        Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl).type("Correo", "demo@teldarix.cl")
            .type("Contraseña", "demo1234").click("Ingresar").waitFor("Elige el negocio")
        val placed = configure()
        Screen(placed).until { placed.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(placed).resultCode)
        // The result must carry back the same widget id it was started with, or the placement does
        // not belong to this widget.
        assertEquals(widget, shadowOf(placed).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertEquals("Café Andes", text(widget, R.id.widget_business_name))
        // The stored list is the businesses as id|name pairs joined by ';', in the order the
        // server lists them.
        assertEquals(
            "biz-cafe-andes|Café Andes;biz-mar-azul|Pizzería Mar Azul",
            ctx.getSharedPreferences("teldarix_widget_prefs", Context.MODE_PRIVATE).getString("businesses_json", ""),
        )
    }

    /**
     * Depth-first: each ViewGroup joins its children's text with newlines, each TextView (buttons
     * included) gives its text, and any other view gives an empty string.
     */
    private fun View.findViewsText(): String =
        if (this is android.view.ViewGroup) (0 until childCount).joinToString("\n") { getChildAt(it).findViewsText() }
        else (this as? TextView)?.text?.toString().orEmpty()
}
