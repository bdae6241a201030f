package cl.teldarix.erp.velnevex

import kotlin.math.roundToInt

/**
 * Imprime una etiqueta de prueba con el ancho de sticker configurado.
 */
suspend fun printTestSticker() {
    // This is the same 20..200 mm range that setWidth enforces. For example, a stored 40.4 rounds
    // to 40.
    val widthMm = PrintSettings.sticker.widthMm.roundToInt().coerceIn(20, 200)
    val job =
        TsplPrinter.formatStickerFromElements(
            listOf(
                StickerElement(1, StickerElementType.TEXT, "Prueba ${widthMm}mm", 2f, 4f,
                    20, (widthMm - 4).toFloat(), 20f, true),
            ),
            widthMm, 30,
        )
    PrintJobs.printSticker(job)
}
