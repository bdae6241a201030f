/*
 * Drives the calculator and the Apariencia settings through the management screen, against a test
 * server started before each test and stopped after it. The calculator tests press keys one button
 * at a time and read the live "= result" line. The look tests change theme, sizes and business
 * mode. One of them simulates a restart by resetting UiThemeState in memory, so the stored choice
 * has to be read again.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiScaleLevel
import cl.teldarix.erp.core.ui.theme.UiThemeState
import erpserver.ErpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorAndLookTest {
    private lateinit var server: ErpServer

    @Before fun up() {
        server = startServer()
    }

    @After fun down() {
        // The look is put back while the app's storage is still this test's.
        UiThemeState.themeId = AppThemeId.DEFAULT
        UiThemeState.textSize = UiScaleLevel.NORMAL
        UiThemeState.iconSize = UiScaleLevel.NORMAL
        // Persisting before closeApp matters, because the defaults must reach storage so the next
        // test does not start with a dark theme or changed sizes.
        UiThemeState.persist()
        closeApp()
        server.stop()
    }

    /**
     * Each character is clicked as its own button label, so "(2+3)*4" takes seven clicks.
     */
    private fun press(screen: Screen, keys: String) = keys.forEach { screen.click(it.toString()) }

    @Test
    fun j41CalculatorOnTheMainScreenComputesThroughItsButtons() {
        val screen = management(server).click("Calculadora").waitFor("Lista")
        press(screen, "(2+3)*4")
        screen.waitFor("= 20")
        screen.click("=").waitFor("20")
        // DEL drops the last key, Limpiar empties the expression, Cerrar closes the calculator.
        press(screen, "/3")
        // 20/3 shows as 6.67, with two decimals. The two DELs remove "3" and "/", leaving 20
        // again.
        screen.waitFor("= 6.67").click("DEL").click("DEL").waitFor("= 20").click("Limpiar").waitFor("Lista")
        screen.click("Cerrar")
        assertFalse("Lista" in screen.texts())
    }

    @Test
    fun calculatorReportsAnExpressionItCannotRead() {
        val screen = management(server).click("Calculadora")
        // A leading operator has no left operand, so the preview reads Invalida, and pressing =
        // keeps it that way.
        press(screen, "*2")
        screen.waitFor("Invalida").click("=").waitFor("Invalida")
    }

    @Test
    fun j42ThemeAndSizesChosenInSettingsSurviveARestart() {
        management(server).click("Configuración").click("Apariencia").waitFor("Tema: Clásico")
            .click("Dark").click("Grande").click("Íconos Chico").waitFor("Tema: Dark")
        closeApp()
        // A new process starts with the defaults in memory and reads the stored choice once.
        UiThemeState.themeId = AppThemeId.DEFAULT
        UiThemeState.textSize = UiScaleLevel.NORMAL
        UiThemeState.iconSize = UiScaleLevel.NORMAL
        // The static loaded flag is cleared through reflection so the next launch reloads the
        // theme from storage instead of keeping the defaults just set.
        UiThemeState::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        Screen(launchMain()).waitFor("Actualizar").click("Configuración").click("Apariencia")
            .waitFor("Tema: Dark").waitFor("Tamaño de texto: Grande").waitFor("Tamaño de íconos: Chico")
        assertEquals(AppThemeId.DARK, UiThemeState.themeId)
    }

    @Test
    fun j42BusinessModeChosenShowsItsLabel() {
        val screen = management(server).click("Configuración").click("Apariencia").waitFor("Modo del negocio: Modo ventas")
        screen.click("Minimarket").waitFor("Modo del negocio: Modo minimarket")
        screen.click("Restaurant").waitFor("Modo del negocio: Modo restaurant").waitFor("Comida rapida, sushi o food service")
    }
}
