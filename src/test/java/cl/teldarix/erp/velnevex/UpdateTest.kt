/*
 * Covers the app update flow (version check, download, checksum, hand-off to the installer) and
 * the crash reporter, against the test server. clientErrorBaseUrl is a global that the crash test
 * points at the test server. The teardown restores the default so that no later test reports
 * there.
 */
package cl.teldarix.erp.velnevex

import android.content.Intent
import erpserver.ErpServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        clientErrorBaseUrl = DEFAULT_ERP_API_BASE_URL
        closeApp()
        server.stop()
    }

    @Test
    fun j38UpdateDownloadedCheckedAndHandedToInstaller() {
        // The installed version shown is 1.0.0 (1), and the server offers 1.1.0 with its release
        // notes.
        val screen = management(server).click("Configuración").click("Actualización").waitFor("Versión instalada: 1.0.0 (1)")
        screen.click("Buscar actualización").waitFor("Versión 1.1.0 disponible").waitFor("• Reporte de errores al servidor")
        // Downloading and checking can take longer than the default wait, so this one allows 15 s.
        screen.click("Descargar e instalar").waitFor("Instalador abierto", 15_000)
        // The installer is opened by an ACTION_VIEW intent for an APK served through the app's
        // FileProvider, with read permission granted on its URI.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("cl.teldarix.erp.velnevex.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(otaPackageTargetPath("android"))
        // The downloaded file is the server's package, whose content names the new version.
        assertTrue(String(apk.readBytes()).contains("Teldarix ERP 1.1.0"))
    }

    @Test
    fun packageWithWrongSha256IsDeleted() {
        // The updater is initialised with the application before any download.
        initAppUpdater(RuntimeEnvironment.getApplication())
        val info = runBlocking { ErpApi.fetchAppUpdateInfo(server.baseUrl, "android", "arm64") }
        val target = otaPackageTargetPath("android")
        // A checksum that does not match the package makes the download return null and delete the
        // file.
        val result = runBlocking { downloadAppUpdateFile(info.packageUrl, target, info.copy(sha256 = "0".repeat(64))) {} }
        assertNull(result)
        assertFalse(File(target).exists())
        // The advertised checksum is the package's: the same download then stands.
        assertEquals(target, runBlocking { downloadAppUpdateFile(info.packageUrl, target, info) {} })
    }

    @Test
    fun uncaughtErrorIsReportedToServer() {
        clientErrorBaseUrl = server.baseUrl
        launchMain()
        // The error is thrown on a fresh thread so it reaches the uncaught handler. join waits up
        // to 5 s.
        Thread { throw IllegalStateException("Falla de prueba") }.apply { start(); join(5_000) }
        // Exactly one report is expected, with code E-CRASH, a message starting with the
        // exception's class and text, and platform android.
        val report = server.clientErrors().single()
        assertEquals("E-CRASH", report["code"]!!.jsonPrimitive.content)
        assertTrue(report["message"]!!.jsonPrimitive.content.startsWith("IllegalStateException: Falla de prueba"))
        assertEquals("android", report["platform"]!!.jsonPrimitive.content)
    }
}
