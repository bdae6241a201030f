package cl.teldarix.erp.velnevex

/**
 * Perfil de impresion por tipo de job: ancho del papel en mm, impresora
 * elegida (direccion y nombre) y formato.
 *
 * [charsPerLineOverride] manda sobre el calculo automatico de columnas (0 =
 * automatico).
 */
data class PrintProfile(
    val widthMm: Float = 80f,
    val printerAddress: String = "",
    val printerName: String = "",
    val charsPerLineOverride: Int = 0,
    val format: PrintFormat = PrintFormat.AUTO,
)
