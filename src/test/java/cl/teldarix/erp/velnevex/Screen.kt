package cl.teldarix.erp.velnevex

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.jetbrains.compose.resources.AndroidContextProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity the way Android does. Robolectric creates no content provider of the
 * manifest by itself, so the one that hands compose resources their context is created first.
 */
fun launchMain(): MainActivity {
    Robolectric.buildContentProvider(AndroidContextProvider::class.java).create()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Reads the Compose screen of an activity through its semantics tree, as a user sees it. */
class Screen(private val activity: Activity) {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun root(): SemanticsNode {
        idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root = (content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest
        return root.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun all(node: SemanticsNode = root()): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: "") +
            (node.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    fun texts(): List<String> = all().map { textOf(it) }.filter { it.isNotBlank() }
}
