package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Configuracion de impresion: ancho del papel (mm), impresora, columnas y
 * formato para cada tipo de job (boleta y sticker). Persiste en [SessionManager].
 */
object PrintSettings {
    /** Anchos de papel predefinidos para boletas (mm). */
    val BOLETA_PRESETS = listOf(50f, 60f, 80f)

    /** Anchos de etiquetera predefinidos (mm). */
    val STICKER_PRESETS = listOf(40f, 58f)

    var boleta by mutableStateOf(PrintProfile(widthMm = 80f))
        private set
    var sticker by mutableStateOf(PrintProfile(widthMm = 40f))
        private set

    /**
     * Runs after both defaults are set, so a missing, short or unreadable record leaves the 80 mm
     * and 40 mm profiles.
     */
    init { load() }

    fun profile(type: PrintJobType): PrintProfile = when (type) {
        PrintJobType.BOLETA -> boleta
        PrintJobType.STICKER -> sticker
    }

    /** Cambiar el ancho reinicia el override manual de columnas. */
    fun setWidth(type: PrintJobType, widthMm: Float) {
        val w = widthMm.coerceIn(20f, 200f)
        when (type) {
            // The override resets only when the clamped width differs. Choosing the same width
            // again keeps it.
            PrintJobType.BOLETA -> boleta = boleta.copy(
                widthMm = w,
                charsPerLineOverride = if (boleta.widthMm != w) 0 else boleta.charsPerLineOverride,
            )
            PrintJobType.STICKER -> sticker = sticker.copy(
                widthMm = w,
                charsPerLineOverride = if (sticker.widthMm != w) 0 else sticker.charsPerLineOverride,
            )
        }
        save()
    }

    fun setPrinter(type: PrintJobType, address: String, name: String) {
        when (type) {
            PrintJobType.BOLETA -> boleta = boleta.copy(printerAddress = address, printerName = name)
            PrintJobType.STICKER -> sticker = sticker.copy(printerAddress = address, printerName = name)
        }
        save()
    }

    /** Override manual de columnas (0 = volver al calculo automatico). */
    fun setCharsPerLine(type: PrintJobType, cols: Int) {
        // Zero stays valid because it means automatic. Larger values are capped at 80.
        val c = cols.coerceIn(0, 80)
        when (type) {
            PrintJobType.BOLETA -> boleta = boleta.copy(charsPerLineOverride = c)
            PrintJobType.STICKER -> sticker = sticker.copy(charsPerLineOverride = c)
        }
        save()
    }

    /** Lenguaje de la impresora destino. AUTO detecta por nombre; ESC_POS/TSPL
     *  fuerzan el comportamiento. */
    fun setFormat(type: PrintJobType, format: PrintFormat) {
        when (type) {
            PrintJobType.BOLETA -> boleta = boleta.copy(format = format)
            PrintJobType.STICKER -> sticker = sticker.copy(format = format)
        }
        save()
    }

    /** ¿La impresora destino utiliza el lenguaje TSPL? */
    fun isTspl(type: PrintJobType): Boolean = when (profile(type).format) {
        PrintFormat.TSPL -> true
        PrintFormat.ESC_POS -> false
        PrintFormat.AUTO -> {
            val forced = profile(type).printerName.trim().lowercase()
            // A blank profile name falls back to the paired printer's name, or to empty when there
            // is none.
            val effective = forced.ifBlank { BluetoothPrinterManager.pairedPrinterName?.trim()?.lowercase() ?: "" }
            // A name starting with "p1" or containing "tspl" means TSPL. Only when there is no
            // name at all does the manager's own check decide.
            effective.startsWith("p1") || effective.contains("tspl") ||
                (effective.isEmpty() && BluetoothPrinterManager.isTsplPrinter())
        }
    }

    /**
     * Columnas por linea. Un override manual manda; si no, se calcula a partir
     * del ancho del papel.
     */
    fun charsPerLine(type: PrintJobType): Int {
        val p = profile(type)
        if (p.charsPerLineOverride > 0) return p.charsPerLineOverride
        return autoCharsPerLine(p.widthMm)
    }

    /** Columnas automaticas: 48 entre 78 y 82mm, 32 entre 56 y 62mm y, para
     *  otros anchos, (ancho - 10) / 1.5; siempre dentro de 16..80. */
    fun autoCharsPerLine(widthMm: Float): Int =
        when {
            // The ranges are inclusive. For example, 50 mm gives (50 - 10) / 1.5 = 26, and 20 mm
            // gives 6, raised to 16.
            widthMm in 78f..82f -> 48
            widthMm in 56f..62f -> 32
            else -> ((widthMm - 10f) / 1.5f).toInt()
        }.coerceIn(16, 80)

    private fun load() {
        try {
            val parts = SessionManager.getPrintSettings().split("\n")
            // Fewer than six lines keeps the defaults. Overrides sit at indices 6-7 and formats at
            // 8-9, so shorter records load them as 0 and AUTO.
            if (parts.size >= 6) {
                boleta = PrintProfile(
                    parts[0].toFloatOrNull() ?: 80f,
                    parts[1], parts[2],
                    (if (parts.size >= 8) parts[6].toIntOrNull() else null) ?: 0,
                    if (parts.size >= 10) parseFormat(parts[8]) else PrintFormat.AUTO,
                )
                sticker = PrintProfile(
                    parts[3].toFloatOrNull() ?: 40f,
                    parts[4], parts[5],
                    parts.getOrNull(7)?.toIntOrNull() ?: 0,
                    parts.getOrNull(9)?.let { parseFormat(it) } ?: PrintFormat.AUTO,
                )
            }
        } catch (_: Exception) { }
    }

    /** Un valor desconocido cae en AUTO sin romper la carga. */
    private fun parseFormat(raw: String): PrintFormat =
        try { PrintFormat.valueOf(raw.trim()) } catch (_: Exception) { PrintFormat.AUTO }

    private fun save() {
        // A failed write is ignored, and the in-memory profiles keep the new values.
        try {
            // The field order must match load: boleta width, address and name, the same three for
            // sticker, then both overrides, then both formats.
            SessionManager.savePrintSettings(
                listOf(
                    boleta.widthMm.toString(), boleta.printerAddress, boleta.printerName,
                    sticker.widthMm.toString(), sticker.printerAddress, sticker.printerName,
                    boleta.charsPerLineOverride.toString(), sticker.charsPerLineOverride.toString(),
                    boleta.format.name, sticker.format.name,
                ).joinToString("\n"),
            )
        } catch (_: Exception) { }
    }
}
