package cl.teldarix.erp.velnevex

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import erpserver.ErpServer
import java.io.File
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity the way Android does. Robolectric creates no content provider of the
 * manifest by itself, so the one that hands compose resources their context is created first.
 */
fun launchMain(): MainActivity {
    // Every Compose root the app creates, dialogs' windows included, is read by Screen.
    ViewRootForTest.onViewCreatedCallback = { composeRoots += it }
    Robolectric.buildContentProvider(AndroidContextProvider::class.java).create()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get()
}

private val launched = mutableListOf<ActivityController<MainActivity>>()
private val composeRoots = mutableListOf<ViewRootForTest>()

/**
 * Closes every activity a test started and lets the main thread drain, so no composition keeps a
 * coroutine (a poll, a heartbeat) scheduled on Compose's dispatcher into the next test.
 */
fun closeApp() {
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
    composeRoots.clear()
    val looper = shadowOf(Looper.getMainLooper())
    var steps = 0
    while (!looper.isIdle && steps++ < 3000) looper.runOneTask()
}

/** The backend stand-in on a free loopback port, seeded from its file. */
fun startServer(): ErpServer = ErpServer(File("stubs/erp-server/seed.json")).start()

/** Drives the Compose screen of an activity through its semantics tree, as a user does. */
class Screen(val activity: Activity) {
    /**
     * Runs what the main thread has due now. An endless animation (a blinking toast) keeps a task
     * due at every instant, so the run is bounded.
     */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        var steps = 0
        while (!looper.isIdle && steps++ < 3000) looper.runOneTask()
    }

    /** The activity's screen, then the dialogs open over it. */
    private fun roots(): List<SemanticsNode> {
        idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val main = (content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest
        val dialogs = composeRoots.filter { it !== main && it.view.isAttachedToWindow }
        // Lazy lists compose their items while measuring, as a frame would.
        return (listOf(main) + dialogs).map { it.measureAndLayoutForTest(); it.semanticsOwner.unmergedRootSemanticsNode }
    }

    private fun all(): List<SemanticsNode> = roots().flatMap { all(it) }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("") ?: "") +
            (node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: "") +
            (node.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    fun texts(): List<String> = all().map { textOf(it) }.filter { it.isNotBlank() }

    /** Waits (idling the main thread) until [text] is part of some text on screen. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): Screen {
        val end = System.currentTimeMillis() + timeoutMs
        while (texts().none { text in it }) {
            if (System.currentTimeMillis() > end) fail("'$text' no aparece en ${texts()}")
            Thread.sleep(20)
        }
        return this
    }

    /** The first node with [action] that holds [text] and holds no such node inside it (a row, not its clickable dialog). */
    private fun nodeWith(action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>, text: String): SemanticsNode {
        fun matches(node: SemanticsNode) = action in node.config && all(node).any { textOf(it) == text }
        return all().firstOrNull { node -> matches(node) && all(node).drop(1).none { matches(it) } }
            ?: error("Nada con '$text' en ${texts()}")
    }

    fun click(text: String): Screen {
        nodeWith(SemanticsActions.OnClick, text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** Ticks the checkbox at [index] among those on screen, in screen order. */
    fun check(index: Int): Screen {
        val boxes = all().filter { SemanticsProperties.ToggleableState in it.config && SemanticsActions.OnClick in it.config }
        boxes[index].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    /** Types into the text field whose label is [label], replacing what it held. */
    fun type(label: String, value: String): Screen {
        val field = nodeWith(SemanticsActions.SetText, label)
        field.config[SemanticsActions.RequestFocus].action!!.invoke()
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
        return this
    }

    /** Presses the physical Enter key on the focused field. */
    fun pressEnter(): Screen {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        idle()
        return this
    }

    /** Idles the main thread until [check] holds (about 4 s at most), then asserts it. */
    fun until(check: () -> Boolean): Screen {
        repeat(200) { if (!check()) Thread.sleep(20).also { idle() } }
        assertTrue(check())
        return this
    }
}

/** Signed in as the demo user at Café Andes, in management mode. */
fun management(server: ErpServer): Screen = Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl)
    .type("Correo", "demo@teldarix.cl").type("Contraseña", "demo1234").click("Ingresar").waitFor("Elige el negocio")
    .click("Café Andes").waitFor("Caja: ¿quién atiende?").click("Gerencia").waitFor("Actualizar")

/** Valentina at Café Andes' register. */
fun register(server: ErpServer): Screen {
    val screen = Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl)
        .type("Correo", "demo@teldarix.cl").type("Contraseña", "demo1234").click("Ingresar").waitFor("Elige el negocio")
        .click("Café Andes").waitFor("Caja: ¿quién atiende?").click("Valentina Soto")
    "1111".forEach { screen.click(it.toString()) }
    return screen.click("Confirmar").waitFor("Cerrar sesión")
}
