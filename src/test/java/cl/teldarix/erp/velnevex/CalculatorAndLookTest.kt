package cl.teldarix.erp.velnevex

import erpserver.ErpServer
import org.junit.After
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
        closeApp()
        server.stop()
    }

    private fun press(screen: Screen, keys: String) = keys.forEach { screen.click(it.toString()) }

    @Test
    fun j41CalculatorOnTheMainScreenComputesThroughItsButtons() {
        val screen = management(server).click("Calculadora").waitFor("Lista")
        press(screen, "(2+3)*4")
        screen.waitFor("= 20")
        screen.click("=").waitFor("20")
        // DEL drops the last key, Limpiar empties the expression, Cerrar closes the calculator.
        press(screen, "/3")
        screen.waitFor("= 6.67").click("DEL").click("DEL").waitFor("= 20").click("Limpiar").waitFor("Lista")
        screen.click("Cerrar")
        assertFalse("Lista" in screen.texts())
    }

    @Test
    fun calculatorReportsAnExpressionItCannotRead() {
        val screen = management(server).click("Calculadora")
        press(screen, "*2")
        screen.waitFor("Invalida").click("=").waitFor("Invalida")
    }
}
