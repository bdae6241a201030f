/*
 * Drives sign-in, password reset and session restore end to end on Robolectric against the test
 * server. The server's hooks (mailbox, expireAccessTokens, revokeSessions, stop) put the app into
 * each case. SessionManager's stored login data is read directly to check what sign-in and
 * sign-out persist. Launching MainActivity again stands for an app restart that resumes from that
 * stored session.
 */
package cl.teldarix.erp.velnevex

import erpserver.ErpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var server: ErpServer

    @Before fun up() { server = startServer() }
    @After fun down() {
        closeApp()
        server.stop()
    }

    /**
     * Every path starts at the login form, with the server field pointed at this test's server.
     */
    private fun loginScreen() = Screen(launchMain()).waitFor("Ingresar").type("Servidor", server.baseUrl)

    private fun logIn(password: String = "demo1234"): Screen =
        loginScreen().type("Correo", "demo@teldarix.cl").type("Contraseña", password).click("Ingresar")

    @Test
    fun j2LoginShowsBackendErrorThenEnterLogsInAndLogoutClears() {
        // Submitting an empty form shows the prompt asking for both fields.
        val screen = loginScreen().click("Ingresar").waitFor("Ingresa tu correo y tu contraseña.")
        screen.type("Correo", "demo@teldarix.cl").type("Contraseña", "mala").click("Ingresar")
            .waitFor("Correo o contraseña incorrectos")
        // Enter on the focused field submits the form just as the Ingresar button does.
        screen.type("Contraseña", "demo1234").pressEnter().waitFor("Elige el negocio").waitFor("Café Andes")
        val stored = SessionManager.getLoginData()!!
        // Only the part after the first '|' is compared, so the user id in front is not checked.
        assertEquals("u-demo|Camila Rojas|ADMIN".substringAfter('|'), stored.userData.substringAfter('|'))
        assertEquals(server.baseUrl, stored.apiBaseUrl)
        screen.click("Cerrar sesión").waitFor("Ingresar")
        // Signing out removes the stored login data.
        assertNull(SessionManager.getLoginData())
    }

    @Test
    fun j3PasswordResetByEmailedCode() {
        // A failed login first: its error must not hide the reset's own messages.
        val screen = logIn("mala").waitFor("Correo o contraseña incorrectos").click("Olvidé mi contraseña").waitFor("Validar código")
        // A wrong code keeps the reset on the code step.
        screen.type("Código", "000000").click("Validar código").waitFor("Código inválido o expirado.")
        // The server's mailbox holds the code it sent to that address.
        screen.type("Código", server.mailbox("demo@teldarix.cl")!!).click("Validar código").waitFor("Guardar contraseña")
        screen.type("Nueva contraseña", "nueva123").type("Confirmar contraseña", "otra123").click("Guardar contraseña")
            .waitFor("Las contraseñas no coinciden.")
        screen.type("Nueva contraseña", "nueva123").type("Confirmar contraseña", "nueva123").click("Guardar contraseña")
            .waitFor("¡Contraseña actualizada!")
        // After the reset the old password fails and the new one signs in.
        screen.type("Contraseña", "demo1234").click("Ingresar").waitFor("Correo o contraseña incorrectos")
        screen.type("Contraseña", "nueva123").click("Ingresar").waitFor("Elige el negocio")
    }

    @Test
    fun j4StoredSessionReloadsRefreshesAndFallsBack() {
        val screen = logIn().waitFor("Elige el negocio").click("Café Andes").waitFor("Caja: ¿quién atiende?")
            .click("Gerencia").waitFor("Actualizar")
        // A 401 on a call is answered by one silent refresh, and the call goes through.
        val before = SessionManager.getLoginData()!!.accessToken
        // Makes the server reject the current access token, so the next call gets a 401.
        server.expireAccessTokens()
        screen.click("Actualizar").idle()
        // Waits up to 500 × 20 ms = 10 s for the silent refresh to store a new access token.
        repeat(500) { if (SessionManager.getLoginData()!!.accessToken == before) Thread.sleep(20).also { screen.idle() } }
        assertNotEquals(before, SessionManager.getLoginData()!!.accessToken)
        screen.waitFor("Actualizar")
        // Restart: the stored session reloads the bootstrap past the login, into the chosen business.
        Screen(launchMain()).waitFor("Actualizar").waitFor("Café Andes")
        // With the server down, the offline cache stands in.
        server.stop()
        // The server is stopped, so this launch can only draw on what the app cached.
        Screen(launchMain()).waitFor("Actualizar").waitFor("Café Andes")
    }

    @Test
    fun j4RejectedSessionGoesBackToLogin() {
        logIn().waitFor("Elige el negocio")
        // Revoking the sessions on the server makes the stored one fail on the next launch.
        server.revokeSessions()
        Screen(launchMain()).waitFor("La sesión expiró. Inicia sesión nuevamente.").waitFor("Ingresar")
    }
}
