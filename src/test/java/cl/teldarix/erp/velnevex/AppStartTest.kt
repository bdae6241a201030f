/*
 * Launches MainActivity once and checks the splash text plus the state onCreate sets up: the
 * session data dir, the application context and the default theme.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsSplashInThemeWithManagersSetUp() {
        val activity = launchMain()
        val texts = Screen(activity).texts()
        // The whole text list is the failure message, so a miss shows what the screen held.
        assertTrue(texts.toString(), "TELDARIX ERP" in texts)
        // Managers of onCreate are ready: the session store has its data dir, the app its context.
        assertTrue(SessionManager.appDataDir().isNotBlank())
        assertEquals(activity.applicationContext, TeldarixApplication.appContext)
        assertEquals(AppThemeId.DEFAULT, UiThemeState.themeId)
        closeApp()
    }
}
