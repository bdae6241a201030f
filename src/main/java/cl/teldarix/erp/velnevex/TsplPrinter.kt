package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import kotlin.math.roundToInt

object TsplPrinter {

    private const val MARGIN = 12
    private const val TEXT_PAD_LEFT = 8   // inner left padding for text cells
    private const val TEXT_PAD_RIGHT = 0  // no extra right inset
    private const val TEXT_MARGIN = MARGIN + TEXT_PAD_LEFT  // x where text starts

    /**
     * formatTextReport, calibrationPrint and formatReceipt overwrite this shared value, and every
     * width helper below reads it. It must be set before any layout call. formatSticker and
     * testPrint neither set nor read it.
     */
    private var paperWidthDots = 440 // default 55mm × 8

    /**
     * At 440 dots the printable width is 416, the right edge 428, and the text width 408 starting
     * at x 20.
     */
    private val PRINTABLE_WIDTH: Int get() = paperWidthDots - MARGIN * 2
    private val TEXT_RIGHT_EDGE: Int get() = paperWidthDots - MARGIN + TEXT_PAD_RIGHT
    private val TEXT_WIDTH: Int get() = TEXT_RIGHT_EDGE - TEXT_MARGIN

    // Map Spanish accents to ASCII equivalents
    private val ACCENT_MAP = mapOf(
        'á' to 'a', 'é' to 'e', 'í' to 'i', 'ó' to 'o', 'ú' to 'u', 'ü' to 'u', 'ñ' to 'n',
        'Á' to 'A', 'É' to 'E', 'Í' to 'I', 'Ó' to 'O', 'Ú' to 'U', 'Ü' to 'U', 'Ñ' to 'N',
        '°' to ' ', 'º' to ' ', 'ª' to ' ',
    )

    private fun escapeTspl(value: String): String {
        // Quotes become apostrophes because TEXT strings are double-quoted. Accents are mapped
        // before the final strip, so they survive as plain letters instead of being dropped.
        // Anything else outside printable ASCII is removed, so the result can be shorter than the
        // input.
        return value
            .replace("\"", "'")
            .map { c -> ACCENT_MAP[c] ?: c }
            .joinToString("")
            .replace(Regex("[^\\x20-\\x7E]"), "") // strip any remaining non-ASCII
    }

    // Font 1 ~10 dots/char, font 2 ~11 dots/char, font 3 ~15 dots/char
    private fun charWidth(font: String) = when (font) {
        "3"  -> 15
        "2"  -> 11
        else -> 10  // Font 1
    }

    // Per-char pitch used to measure text for centering
    private fun charWidthCenter(font: String) = when (font) {
        "3"  -> 13f   // centering pitch
        "2"  -> 11f   // centering pitch
        else -> 10f   // centering pitch
    }

    private fun centerWidth(text: String, font: String, xMul: Int = 1): Int {
        // This measures the escaped text, which is the same string that gets printed.
        // "ABCDEFGHIJKLMNOPQRST" in font 3 is 20 × 13 = 260 dots.
        return (escapeTspl(text).length * charWidthCenter(font) * xMul).roundToInt()
    }

    private fun lineHeight(font: String) = when (font) {
        "3"  -> 32
        "2"  -> 24
        else -> 20  // Font 1
    }

    private fun cols(font: String): Int {
        // At 440 dots this gives 40 columns in font 1, 37 in font 2 and 27 in font 3. The floor of
        // 10 holds even when the paper is too narrow for it.
        val maxCols = TEXT_WIDTH / charWidth(font)
        return maxOf(10, maxCols)
    }

    private fun textX(text: String, font: String, centered: Boolean, xMul: Int = 1): Int {
        if (!centered) return TEXT_MARGIN
        val w = centerWidth(text, font, xMul)
        // The result is clamped to MARGIN when the text is wider than the paper. 260 dots on 440
        // gives x = 90.
        return maxOf(MARGIN, (paperWidthDots - w) / 2)
    }

    private fun wrapText(text: String, maxCols: Int): List<String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            // The first word on a line is always taken, so a word longer than maxCols stays whole
            // on its own line and is never split.
            if (current.isEmpty()) { current = word }
            else if ((current + " " + word).length <= maxCols) { current += " " + word }
            else { lines.add(current); current = word }
        }
        if (current.isNotBlank()) lines.add(current)
        // Blank input still yields one empty line, so the caller advances y by a line.
        return lines.ifEmpty { listOf("") }
    }

    fun formatTextReport(lines: List<String>, widthMm: Float = 55f): ByteArray {
        paperWidthDots = (widthMm * 8f).toInt().coerceIn(160, 1200)
        val font    = "1"
        val LH      = lineHeight(font)
        val topPad  = 10
        val bodyH   = lines.size * LH
        // For 10 lines: 200 + 10 + 12 = 222 dots, which gives 27 mm. The height is never below 20
        // mm.
        val heightMm = ((bodyH + topPad + 12) / 8f).toInt().coerceAtLeast(20)

        val sb = StringBuilder()
        sb.appendLine("SIZE ${widthMm.toInt()} mm,${heightMm} mm")
        sb.appendLine("GAP 0 mm,0")
        sb.appendLine("DIRECTION 0")
        sb.appendLine("CLS")
        sb.appendLine("SET TEAR OFF")
        var y = topPad
        lines.forEach { ln ->
            sb.appendLine("TEXT $TEXT_MARGIN,$y,\"$font\",0,1,1,\"${escapeTspl(ln)}\"")
            y += LH
        }
        sb.appendLine("PRINT 1,1")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    fun testPrint(printerName: String?, date: String, widthMm: Float = 55f): ByteArray {
        val sb = StringBuilder()
        // Fixed coordinates are used here, so this does not depend on paperWidthDots.
        sb.appendLine("SIZE ${widthMm.toInt()} mm,50 mm")
        sb.appendLine("GAP 0 mm,0")
        sb.appendLine("DIRECTION 0")
        sb.appendLine("CLS")
        sb.appendLine("SET TEAR OFF")
        sb.appendLine("TEXT 24,24,\"3\",0,1,1,\"PRUEBA DE IMPRESION\"")
        sb.appendLine("TEXT 24,72,\"2\",0,1,1,\"TELDARIX ERP\"")
        sb.appendLine("TEXT 24,112,\"2\",0,1,1,\"Impresora: ${escapeTspl(printerName ?: "P1")}\"")
        sb.appendLine("TEXT 24,152,\"2\",0,1,1,\"Fecha: ${escapeTspl(date)}\"")
        sb.appendLine("TEXT 24,192,\"2\",0,1,1,\"Estado: CONEXION EXITOSA\"")
        sb.appendLine("PRINT 1,1")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Diagnostic print for calibrating the paper width.
     * Prints the ABC row at all three fonts (font1/2/3 at xmul=1) so you can
     * visually compare the printed width against the physical label/paper.
     * Also prints a vertical bar at the paper center and centered horizontal bars
     * of increasing width (200 to 280 dots) under each font.
     */
    fun calibrationPrint(widthMm: Float = 55f): ByteArray {
        paperWidthDots = (widthMm * 8f).toInt().coerceIn(160, 1200)
        val sb = StringBuilder()
        val sample = "ABCDEFGHIJKLMNOPQRST"
        val mid = paperWidthDots / 2

        val bufs = mutableListOf<String>()
        var y = 14

        for (font in listOf("1","2","3")) {
            val x = textX(sample, font, true)
            bufs.add("TEXT $x,$y,\"$font\",0,1,1,\"$sample\"")
            // This one-dot bar at paper center spans the text line plus 4 dots above and below.
            bufs.add("BAR $mid,${y-4},1,${lineHeight(font)+8}")
            y += lineHeight(font) + 8
            for (dpc in 10..14) {
                // The bars are 200, 220, 240, 260 and 280 dots wide. Each is centered and 2 dots
                // tall at a 5-dot pitch, for comparison against the printed sample.
                val mw = dpc * 20
                bufs.add("BAR ${(paperWidthDots-mw)/2},$y,$mw,2")
                y += 5
            }
            y += 12
        }

        // The label is as tall as the rows above, plus 2 mm.
        sb.appendLine("SIZE ${widthMm.toInt()} mm,${(y + 16) / 8} mm")
        sb.appendLine("GAP 0 mm,0 mm")
        sb.appendLine("DIRECTION 0")
        sb.appendLine("CLS")
        sb.appendLine("SET TEAR OFF")
        bufs.forEach { sb.appendLine(it) }
        sb.appendLine("PRINT 1,1")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Imprime una etiqueta termica (TSPL) con nombre, precio y codigo de barras.
     *
     * @param name        Nombre del producto (sobre 24 chars se trunca a 22 + "..").
     * @param priceCents  Precio en centavos (ej: 129500 = $1.295). Se formatea como $X.XXX.
     * @param barcode     Codigo de barras (EAN-13, EAN-8, UPC, 128, etc.).
     * @param widthMm     Ancho de la etiqueta en mm (default 40).
     * @param heightMm    Alto de la etiqueta en mm (default 30).
     * @param barcodeType Tipo de codigo de barras preferido: "EAN13","EAN8","128","CODE128","CODE39","UPCA","UPCE".
     * @param showName    Mostrar nombre del producto.
     * @param showPrice   Mostrar precio.
     * @param showBarcode Mostrar codigo de barras.
     * @param showBarcodeText Variante del comando BARCODE con texto del codigo.
     */
    fun formatSticker(
        name: String,
        priceCents: Long,
        barcode: String,
        widthMm: Int = 40,
        heightMm: Int = 30,
        barcodeType: String = "128",
        showName: Boolean = true,
        showPrice: Boolean = true,
        showBarcode: Boolean = true,
        showBarcodeText: Boolean = true,
    ): ByteArray {
        val dotsPerMm = 8           // 203 DPI printers: ~8 dots/mm
        // 40 × 30 mm gives 320 × 240 dots, leaving a usable width of 304.
        val w = widthMm * dotsPerMm // total width in dots
        val h = heightMm * dotsPerMm

        val sb = StringBuilder()
        // ── Label header ──
        sb.appendLine("SIZE $widthMm mm,$heightMm mm")
        sb.appendLine("GAP 2 mm,0")     // 2 mm gap between labels
        sb.appendLine("DIRECTION 0")
        sb.appendLine("CLS")
        sb.appendLine("SET TEAR OFF")

        // ── Margenes del label ──
        var y = 6
        val marginLeft = 8
        val marginRight = 8
        val usable = w - marginLeft - marginRight

        // ── Nombre (font 3, o font 2 si pasa de 14 chars; sobre 24 chars se trunca) ──
        if (showName && name.isNotBlank()) {
            val maxNameLen = 24
            // The result is at most 24 chars: 22 plus "..".
            val displayName = if (name.length > maxNameLen) name.take(maxNameLen - 2) + ".." else name
            // Font 3 covers up to 14 chars (14 × 15 = 210 dots) and font 2 anything longer (24 ×
            // 11 = 264 dots). Both fit the 304-dot usable width of a 40 mm label.
            val fontSz = if (displayName.length > 14) "2" else "3"
            val lineH = if (fontSz == "3") 32 else 24
            sb.appendLine("TEXT $marginLeft,$y,\"$fontSz\",0,1,1,\"${escapeTspl(displayName)}\"")
            y += lineH + 2
        }

        // ── Precio (grande, font 3) ──
        if (showPrice && priceCents > 0) {
            // This is only reached for a positive price; a zero or negative price is left off the
            // label.
            val priceStr = "$" + formatPrice(priceCents)
            sb.appendLine("TEXT $marginLeft,$y,\"3\",0,1,1,\"${escapeTspl(priceStr)}\"")
            y += 34
        }

        // ── Linea separadora ──
        if ((showName || showPrice) && showBarcode) {
            y += 2
            sb.appendLine("BAR $marginLeft,$y,$usable,1")
            y += 6
        }

        // ── Codigo de barras ──
        if (showBarcode && barcode.isNotBlank()) {
            val bc = detectBarcodeType(barcode, barcodeType)
            // This reserves 20 dots below the bars for the code text, or 8 without it, then clamps
            // to 20–80. With name, price and separator, y reaches 82, so 240 − 82 − 20 = 138,
            // clamped to 80.
            val bcHeight = (h - y - (if (showBarcodeText) 20 else 8)).coerceIn(20, 80)
            if (showBarcodeText) {
                sb.appendLine("BARCODE $marginLeft,$y,\"$bc\",$bcHeight,1,0,2,2,\"${escapeTspl(barcode)}\"")
            } else {
                sb.appendLine("BARCODE $marginLeft,$y,\"$bc\",$bcHeight,0,0,2,2,\"${escapeTspl(barcode)}\"")
            }
        }

        sb.appendLine("PRINT 1,1")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Build a TSPL sticker from discrete positioned elements.
     * All coordinates are in mm, converted at 8 dots/mm.
     */
    fun formatStickerFromElements(
        elements: List<StickerElement>,
        widthMm: Int,
        heightMm: Int,
    ): ByteArray {
        val dotsPerMm = 8 // 203 DPI printers: ~8 dots/mm
        val sb  = StringBuilder()
        sb.appendLine("SIZE $widthMm mm,$heightMm mm")
        sb.appendLine("GAP 2 mm,0")
        sb.appendLine("DIRECTION 0")
        sb.appendLine("CLS")
        sb.appendLine("SET TEAR OFF")

        elements.forEach { el ->
            val x  = (el.x * dotsPerMm).toInt()
            // Millimetres become dots at ×8, truncated: 2.5 mm gives 20.
            val y  = (el.y * dotsPerMm).toInt()
            when (el.type) {
                StickerElementType.NAME -> {
                    val fontSz = if (el.fontSize <= 18) "1" else if (el.fontSize <= 26) "2" else "3"
                    val text   = el.text.ifBlank { "Producto" }
                    // Each font has a character cap. Longer text keeps maxC − 2 chars plus "..".
                    val maxC   = when (fontSz) { "3" -> 20; "2" -> 28; else -> 40 }
                    val show   = if (text.length > maxC) text.take(maxC - 2) + ".." else text
                    sb.appendLine("TEXT $x,$y,\"$fontSz\",0,1,1,\"${escapeTspl(show)}\"")
                }
                StickerElementType.PRICE -> {
                    val price  = el.text.ifBlank { "$0" }
                    val fontSz = if (el.fontSize <= 20) "2" else "3"
                    sb.appendLine("TEXT $x,$y,\"$fontSz\",0,1,1,\"${escapeTspl(price)}\"")
                }
                StickerElementType.BARCODE -> {
                    val code = el.text
                    if (code.isNotBlank()) {
                        // "128" is in the preferred list, so the hint always wins and this is
                        // always "128". The length-based detection never runs here.
                        val bcType = detectBarcodeType(code, "128")
                        // Convert el.height (mm) to dots for the TSPL BARCODE height param
                        val bcH    = (el.height * dotsPerMm).toInt().coerceIn(16, 120)
                        sb.appendLine("BARCODE $x,$y,\"$bcType\",$bcH,${if (el.showText) 1 else 0},0,2,2,\"${escapeTspl(code)}\"")
                    }
                }
                StickerElementType.TEXT -> {
                    val fontSz = if (el.fontSize <= 16) "1" else if (el.fontSize <= 24) "2" else "3"
                    sb.appendLine("TEXT $x,$y,\"$fontSz\",0,1,1,\"${escapeTspl(el.text)}\"")
                }
            }
        }
        sb.appendLine("PRINT 1,1")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /** Format price in CLP: 1.295 from 129500 cents (no decimals, no currency sign) */
    private fun formatPrice(cents: Long): String {
        val pesos = cents / 100
        // Integer division drops any remainder below 100 cents. 129500 becomes 1295, reversed
        // "5921", chunked "592","1", and finally "1.295".
        return pesos.toString().reversed().chunked(3).joinToString(".").reversed()
    }

    /**
     * Detect barcode type that the printer supports.
     * A supported hint ("EAN13","EAN8","128","CODE128","CODE39","UPCA","UPCE") is used;
     * otherwise the type is detected from the length and digits of the barcode.
     */
    private fun detectBarcodeType(barcode: String, hint: String): String {
        val preferred = listOf("EAN13", "EAN8", "128", "CODE128", "CODE39", "UPCA", "UPCE")
        // Explicit hint takes priority
        if (hint.uppercase() in preferred) {
            return when (hint.uppercase()) {
                "UPCA" -> "UPCA"
                "UPCE" -> "UPCE"
                "EAN13" -> "EAN13"
                "EAN8" -> "EAN8"
                "CODE128" -> "128"
                "CODE39" -> "39"
                else -> hint.uppercase()
            }
        }
        // Auto-detect from content
        val clean = barcode.trim()
        return when {
            clean.length == 13 && clean.all { it.isDigit() } -> "EAN13"
            clean.length == 8 && clean.all { it.isDigit() } -> "EAN8"
            clean.length == 12 && clean.all { it.isDigit() } -> "UPCA"
            else -> "128" // CODE128 — works for any ASCII string
        }
    }

    fun formatReceipt(
        data: ReceiptPrinter.ReceiptData,
        widthMm: Float = 55f,
        timbreRaster: MonoRaster? = null,
    ): ByteArray {
        // This must come first because textX, cols, dottedLine and the boxes all read the width.
        // 55 mm gives 440 dots, and the clamp keeps it within 20–150 mm.
        paperWidthDots = (widthMm * 8f).toInt().coerceIn(160, 1200)

        val lines = mutableListOf<String>()
        var y = 10

        // Font 2 for body text, font 1 for small text, font 3 for the title and total
        val BODY = "2"
        val SMALL = "1"

        // Every helper below advances the shared y. Each command is placed at whatever y is
        // current when it is emitted.
        fun gap(extra: Int = 3) { y += extra }

        fun txt(font: String, text: String, xMul: Int = 1, center: Boolean = false) {
            val x = textX(text, font, center, xMul)
            lines.add("TEXT $x,$y,\"$font\",0,$xMul,$xMul,\"${escapeTspl(text)}\"")
            // Double-width text is also double height, so y moves by lineH × xMul.
            y += lineH(font) * xMul
        }

        fun title(font: String, text: String) {
            // xMul is 2 when the doubled text fits within the paper minus both margins. "TELDARIX"
            // in font 3 is 6 × 13 × 2 = 156 dots, so 2. Twenty chars give 520 > 416, so 1.
            val xMul = centerWidth(text, font, 2).let { if (it > paperWidthDots - MARGIN * 2) 1 else 2 }
            txt(font, text, xMul, center = true)
        }

        fun wrapped(font: String, text: String, xMul: Int = 1, center: Boolean = false) {
            wrapText(text, safeCols(font)).forEach { ln -> txt(font, ln, xMul, center) }
        }

        fun row(font: String, left: String, right: String) {
            val mx = safeCols(font)
            val l = escapeTspl(left); val r = escapeTspl(right)
            // At least one space is required between the parts. The gap pads the line so the right
            // text ends on column mx. In font 1 at 440 dots, a 5-char label and a 7-char value get
            // 40 − 12 = 28 spaces.
            if (l.length + 1 + r.length <= mx) {
                val gap = mx - l.length - r.length
                lines.add("TEXT $TEXT_MARGIN,$y,\"$font\",0,1,1,\"$l${" ".repeat(gap)}$r\"")
                y += lineH(font)
            } else {
                // When the parts don't fit, the label goes alone on one line and the value,
                // right-aligned, goes on the next.
                lines.add("TEXT $TEXT_MARGIN,$y,\"$font\",0,1,1,\"${truncate(l, mx)}\"")
                y += lineH(font)
                val rt = truncate(r, mx); val pad = maxOf(0, mx - rt.length)
                lines.add("TEXT $TEXT_MARGIN,$y,\"$font\",0,1,1,\"${" ".repeat(pad)}$rt\"")
                y += lineH(font)
            }
        }

        /** Two equal-width columns side by side at `font`. Values that don't fit go on a second line. */
        fun duoRow(font: String, lL: String, lR: String, rL: String, rR: String) {
            val half = TEXT_WIDTH / 2
            // In font 1 at 440 dots: half = 204 and hmx = 19 columns per cell.
            val hmx = maxOf(6, half / charWidth(font) - 1)
            fun cell(lt: String, rt: String): String {
                val l = escapeTspl(lt); val r = escapeTspl(rt)
                // A cell that doesn't fit shows only its label, and its value moves to the second
                // line.
                return if (l.length + 1 + r.length <= hmx) "$l $r" else truncate(l, hmx)
            }
            val lc = cell(lL, lR); val rc = cell(rL, rR)
            lines.add("TEXT ${TEXT_MARGIN},$y,\"$font\",0,1,1,\"$lc\"")
            lines.add("TEXT ${half + TEXT_MARGIN},$y,\"$font\",0,1,1,\"$rc\"")
            y += lineH(font)
            val lS = escapeTspl(lL).length + 1 + escapeTspl(lR).length > hmx
            val rS = escapeTspl(rL).length + 1 + escapeTspl(rR).length > hmx
            // When only one side overflows, the other column prints an empty string on the second
            // line.
            if (lS || rS) {
                val lv = if (lS) truncate(escapeTspl(lR), hmx) else ""
                val rv = if (rS) truncate(escapeTspl(rR), hmx) else ""
                lines.add("TEXT ${TEXT_MARGIN},$y,\"$font\",0,1,1,\"$lv\"")
                lines.add("TEXT ${half + TEXT_MARGIN},$y,\"$font\",0,1,1,\"$rv\"")
                y += lineH(font)
            }
        }

        /**
         * Dashed horizontal separator that fits within PRINTABLE_WIDTH.
         * Draws dashes of 8 dots with 6-dot gaps = 14-dot pitch, starting at [MARGIN].
         */
        fun dottedLine() {
            y += 2
            val pitch = 14
            val dashW = 8
            var x = MARGIN
            // At 440 dots this draws 30 dashes from x 12 to 426. The last dash is clipped when
            // fewer than 8 dots remain.
            while (x < MARGIN + PRINTABLE_WIDTH) {
                val segW = minOf(dashW, (MARGIN + PRINTABLE_WIDTH - x))
                lines.add("BAR $x,$y,$segW,1")
                x += pitch
            }
            y += 5
        }

        /** Render [block] and draw a section box border around it. */
        fun boxRegion(padTop: Int = 5, padBot: Int = 6, thick: Int = 1, block: () -> Unit) {
            y += padTop
            // padTop is space above the border, while padBot falls inside it below the content.
            // The block must move y only through these helpers.
            val topY = y
            block()
            y += padBot
            val bottomY = y
            lines.add("BOX $MARGIN,$topY,${paperWidthDots - MARGIN},$bottomY,$thick")
            y += 6
        }

        // ─── Header ───
        title("3", data.businessName.uppercase())
        if (data.companyRut.isNotBlank()) txt(BODY, "RUT ${data.companyRut}", center = true)
        if (data.siteName.isNotBlank()) wrapped(BODY, data.siteName, center = true)
        if (data.documentType.isNotBlank()) {
            txt(BODY, data.documentType.uppercase(), center = true)
        }
        if (data.emissionMode.isNotBlank()) {
            txt(SMALL, data.emissionMode, center = true)
        }

        // Folio number inside a box for emphasis
        if (data.documentNumber.isNotBlank()) {
            val folioLabel = "Folio ${data.documentNumber}"
            gap(4)
            // This is taken before the text so the box encloses exactly that one line. "Folio 123"
            // in font 2 is 99 + 24 = 123 dots wide, spanning x 158 to 281 at 440 dots.
            val folioStart = y
            txt(BODY, folioLabel, center = true)
            val boxW = centerWidth(folioLabel, BODY) + 24
            val boxX = MARGIN.coerceAtLeast((paperWidthDots - boxW) / 2)
            val boxXEnd = (boxX + boxW).coerceAtMost(paperWidthDots - MARGIN)
            lines.add("BOX $boxX,$folioStart,$boxXEnd,$y,1")
            gap(4)
        }

        // Timestamp
        txt(SMALL, data.timestamp, center = true)

        // ─── Sale data ───
        val hasSaleData = data.customerName.isNotBlank() ||
            data.paymentMethod.isNotBlank() || data.salespersonName.isNotBlank()
        if (hasSaleData) {
            boxRegion {
                txt(SMALL, "DATOS VENTA", center = true)
                dottedLine()
                if (data.customerName.isNotBlank()) row(SMALL, "Cliente:", data.customerName)
                if (data.paymentMethod.isNotBlank() || data.salespersonName.isNotBlank()) {
                    val pay = data.paymentMethod.ifBlank { "-" }
                    val who = data.salespersonName.ifBlank { "-" }
                    duoRow(SMALL, "Pago:", pay, "Atendio:", who)
                }
                if (data.cashReceivedCents > 0) {
                    row(SMALL, "Recibido:", formatCurrency(data.cashReceivedCents))
                    row(SMALL, "Vuelto:", formatCurrency(data.cashChangeCents))
                }
            }
        }

        // ─── Items ───
        boxRegion {
            txt(SMALL, "DETALLE PRODUCTOS", center = true)
            dottedLine()
            data.lines.forEach { item ->
                wrapped(BODY, item.name)
                val qty = item.quantity
                // Quantities of 1000 and up print as kg: 1500 gives "1,50 kg" and 2000 gives "2
                // kg". Below that, whole values drop the decimal ("3") and others keep
                // Double.toString ("2.5").
                val qtyText = if (qty >= 1000.0) {
                    val kg = qty / 1000.0
                    val kgStr = if (kg == kg.toLong().toDouble()) kg.toLong().toString()
                        else "%.2f".format(kg).replace(".", ",")
                    "$kgStr kg"
                } else if (qty == qty.toLong().toDouble()) {
                    qty.toLong().toString()
                } else {
                    qty.toString()
                }
                // The leading space indents the quantity line under the wrapped name.
                val summary = " $qtyText x ${formatCurrency(item.unitPriceCents)}"
                row(SMALL, summary, formatCurrency(item.totalCents))
                gap(2)
            }
        }

        // ─── Totals ───
        boxRegion {
            txt(SMALL, "RESUMEN", center = true)
            dottedLine()
            // The net and tax lines appear only when taxCents is positive. The 19% label is fixed
            // text, and the amount comes from data.taxCents.
            if (data.taxCents > 0) {
                row(SMALL, "Neto:", formatCurrency(data.subtotalCents))
                row(SMALL, "IVA 19%:", formatCurrency(data.taxCents))
                gap(1)
                dottedLine()
            }
            row("3", "TOTAL:", formatCurrency(data.totalCents))
        }

        // ─── Footer ───
        if (!data.timbre) {
            txt(SMALL, "Gracias por su compra", center = true)
            txt(SMALL, "Documento interno Teldarix ERP", center = true)
        }

        // ─── Barcode ───
        if (data.saleBarcode.isNotBlank() && !data.timbre) {
            gap(4)
            // Estimated CODE128 width: (len+2) * 11 + 13 modules, 2 dots per module
            val modules = (data.saleBarcode.length + 2) * 11 + 13
            val xMul = 2                    // use xMul=2
            val totalDots = modules * xMul
            // Center horizontally within the full paper, not just the "printable" area
            val startX = MARGIN.coerceAtLeast((paperWidthDots - totalDots) / 2)
            val barcodeCmd = "BARCODE $startX,$y,\"128\",85,1,0,2,2,\"${escapeTspl(data.saleBarcode)}\""
            lines.add(barcodeCmd)
            println("[TsplPrinter] barcode cmd: $barcodeCmd  width=$totalDots centered at x=$startX")
            y += 85
        }

        // ─── Tax stamp (Timbre Electronico) ───
        // Rendered as a single BITMAP command whose raw row bytes are appended to the output.
        var bitmapCommand: String? = null
        var bitmapData: ByteArray? = null
        var bitmapWidthDots = 0
        var bitmapHeightDots = 0
        if (timbreRaster != null) {
            val bitmapY = y
            // One byte covers 8 dots. The bitmap is centered when narrower than the paper,
            // otherwise placed at x 0.
            bitmapWidthDots = timbreRaster.widthBytes * 8
            bitmapHeightDots = timbreRaster.height
            // Center the bitmap horizontally on the paper
            val bitmapX = if (bitmapWidthDots < paperWidthDots) {
                ((paperWidthDots - bitmapWidthDots) / 2).coerceAtLeast(0)
            } else {
                0
            }
            // The header ends in a comma with no line break because the raw row bytes are sent
            // right after it. The printer reads widthBytes × height bytes, so rows must hold
            // exactly that many.
            bitmapCommand = "BITMAP $bitmapX,$bitmapY,${timbreRaster.widthBytes},${timbreRaster.height},0,"
            bitmapData = timbreRaster.rows
            y += bitmapHeightDots + 6

            // Legend text below the bitmap
            ReceiptPrinter.TIMBRE_LEGEND_LINES.forEach { legendLine ->
                txt(SMALL, legendLine, center = true)
            }
        }

        gap(8)

        // This must come after the last change to y. It adds 2 mm of extra room and is never under
        // 40 mm: y = 600 gives 616 / 8 = 77 mm.
        val totalHeightMm = maxOf(40, ((y + 16) / 8))
        val sb = StringBuilder()
        sb.appendLine("SIZE ${widthMm.toInt()} mm,${totalHeightMm} mm")
        sb.appendLine("GAP 0 mm,0")
        sb.appendLine("DIRECTION 0")
        sb.appendLine("CLS")
        sb.appendLine("SET TEAR OFF")
        lines.forEach { sb.appendLine(it) }

        // BITMAP header (if present); its raw row bytes follow directly
        if (bitmapCommand != null) {
            // This is appended after every TEXT line, so the bitmap bytes sit between the text
            // commands and the tail. The legend still prints below the bitmap because its y was
            // set past it.
            sb.append(bitmapCommand)
        }

        val textBytes = sb.toString().toByteArray(Charsets.UTF_8)
        val tail = "SET TEAR OFF\r\nPRINT 1,1\r\n".toByteArray(Charsets.UTF_8)
        return if (bitmapData != null) {
            // The newline closes the raw bitmap data before the tail commands.
            textBytes + bitmapData + "\n".toByteArray(Charsets.UTF_8) + tail
        } else {
            textBytes + tail
        }
    }

    /** Retorna la altura de linea para un font string. */
    private fun lineH(font: String): Int = lineHeight(font)

    /** Columnas seguras: nunca 0, siempre permite renderizar al menos 8 chars. */
    private fun safeCols(font: String): Int = maxOf(8, cols(font))

    private fun truncate(s: String, max: Int): String {
        if (max <= 0) return ""
        // This keeps max − 1 chars plus one ellipsis, so the result is max chars long when max ≥
        // 2.
        return if (s.length <= max) s else s.take(maxOf(1, max - 1)) + "\u2026"
    }
}
