/*
 * Renders the App composable in the Android Studio preview pane.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun AppAndroidPreview() {
    // Same root composable MainActivity passes to setContent.
    App()
}
