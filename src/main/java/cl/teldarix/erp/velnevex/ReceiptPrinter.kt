/*
 * Builds a plain-text receipt from a ReceiptData at a fixed character width, then turns that text
 * into a printer byte stream. formatReceipt lays out the header, sale data, product lines, totals
 * and footer with the private center, row, line and sectionHeader helpers, all padded to the same
 * width. wrapEscPos takes the finished text, encodes it with cp437Bytes and adds an optional
 * barcode block and an optional timbre raster with its legend, which rasterEscPos sends in bands.
 * The object holds no mutable state, so formatReceipt must run first and its result is passed to
 * wrapEscPos.
 */
package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatQty

object ReceiptPrinter {

    /**
     * Amounts are in cents, and blank, zero or false defaults leave their rows out. The timbre
     * flag hides the barcode text and the internal-document footer line, and taxIncluded selects
     * the summary layout.
     */
    data class ReceiptData(
        val businessName: String,
        val siteName: String,
        val documentType: String,
        val customerName: String,
        val paymentMethod: String,
        val salespersonName: String,
        val lines: List<ReceiptLine>,
        val subtotalCents: Long,
        val taxCents: Long,
        val totalCents: Long,
        val timestamp: String,
        val documentNumber: String = "",
        val cashReceivedCents: Long = 0L,
        val cashChangeCents: Long = 0L,
        val cajaName: String = "",
        val footerText: String = "",
        val taxIncluded: Boolean = true,
        val saleBarcode: String = "",
        val companyRut: String = "",
        val emissionMode: String = "",
        val timbre: Boolean = false,
    )

    /**
     * totalCents is printed as given and is not recomputed from quantity and unitPriceCents.
     */
    data class ReceiptLine(
        val name: String,
        val quantity: Double,
        val unitPriceCents: Long,
        val totalCents: Long,
    )

    // ── TXT format ──

    fun formatReceipt(
        data: ReceiptData,
        widthMm: Float = 80f,
        colsOverride: Int = 0,
    ): String {
        val sb = StringBuilder()
        /**
         * A positive override wins, otherwise the width comes from the paper size, and either way
         * it is clamped: an override of 100 gives 80 columns and one of 10 gives 16.
         */
        val w = (colsOverride.takeIf { it > 0 }
            ?: PrintSettings.autoCharsPerLine(widthMm)).coerceIn(16, 80)

        sb.appendLine(center(w, data.businessName.uppercase()))
        if (data.companyRut.isNotBlank()) sb.appendLine(center(w, data.companyRut))
        if (data.siteName.isNotBlank()) sb.appendLine(center(w, data.siteName))
        if (data.cajaName.isNotBlank()) sb.appendLine(center(w, data.cajaName))
        if (data.documentType.isNotBlank()) {
            sb.appendLine(center(w, data.documentType.uppercase()))
        }
        if (data.emissionMode.isNotBlank()) {
            sb.appendLine(center(w, data.emissionMode))
        }
        if (data.documentNumber.isNotBlank()) {
            sb.appendLine(center(w, "Folio N° ${data.documentNumber}"))
        }
        /**
         * With a timbre the barcode is not printed as text; wrapEscPos can still add it as a
         * barcode block.
         */
        if (data.saleBarcode.isNotBlank() && !data.timbre) {
            // Etiqueta de venta (sin timbre): código como texto.
            sb.appendLine(center(w, data.saleBarcode))
            sb.appendLine()
        }
        sb.appendLine(center(w, data.timestamp))
        sb.appendLine(line(w, "="))

        /**
         * The cash rows sit inside this block, so they appear only when a customer, payment method
         * or salesperson is set.
         */
        if (data.customerName.isNotBlank() || data.salespersonName.isNotBlank() || data.paymentMethod.isNotBlank()) {
            sectionHeader(sb, w, "DATOS VENTA")
            if (data.customerName.isNotBlank()) sb.appendLine(row(w, "Cliente:", data.customerName))
            // If either value is present both rows are printed, and a missing one shows as "-".
            if (data.paymentMethod.isNotBlank() || data.salespersonName.isNotBlank()) {
                sb.appendLine(row(w, "Pago:", data.paymentMethod.ifBlank { "-" }))
                sb.appendLine(row(w, "Atendio:", data.salespersonName.ifBlank { "-" }))
            }
            // The change row is printed even when the change is zero.
            if (data.cashReceivedCents > 0) {
                sb.appendLine(row(w, "Recibido:", formatCurrency(data.cashReceivedCents)))
                sb.appendLine(row(w, "", formatCurrency(data.cashChangeCents)))
            }
        }

        sectionHeader(sb, w, "DETALLE PRODUCTOS")

        /**
         * This leaves room on the name line; at 32 columns names over 20 characters become 20
         * characters plus "..".
         */
        val nameW = w - 12

        data.lines.forEach { e ->
            val name = if (e.name.length > nameW) e.name.take(nameW) + ".." else e.name
            // The name gets its own line, and quantity, unit price and line total go on the row
            // below.
            sb.appendLine(name)
            val qty = formatQty(e.quantity)
            val subLeft = "  ${qty}${formatCurrency(e.unitPriceCents)}"
            sb.appendLine(row(w, subLeft, formatCurrency(e.totalCents)))
        }

        sectionHeader(sb, w, "RESUMEN")
        /**
         * A net and tax breakdown appears only when tax is not included, and a taxIncluded receipt
         * shows the tax in parentheses after TOTAL instead. With taxCents at zero, neither
         * appears.
         */
        if (data.taxCents > 0 && !data.taxIncluded) {
            sb.appendLine(row(w, "Neto:", formatCurrency(data.subtotalCents)))
            sb.appendLine(row(w, "", formatCurrency(data.taxCents)))
            sb.appendLine(line(w, "-"))
        }
        sb.appendLine(row(w, "TOTAL:", formatCurrency(data.totalCents)))
        if (data.taxIncluded && data.taxCents > 0) {
            sb.appendLine(row(w, "(IVA incluido):", formatCurrency(data.taxCents)))
        }
        sb.appendLine(line(w, "="))
        sb.appendLine()
        /**
         * This line is printed even when paymentMethod is blank.
         */
        sb.appendLine("Pago: " + data.paymentMethod)
        sb.appendLine()
        val footer = data.footerText.ifBlank { "Gracias por su compra" }
        /**
         * Each footer line is trimmed and centered on its own, and a blank footer is replaced by
         * the default thanks message.
         */
        footer.split("\n").forEach { sb.appendLine(center(w, it.trim())) }
        if (!data.timbre) {
            sb.appendLine(center(w, "Documento interno Teldarix ERP"))
        }
        sb.appendLine()
        sb.appendLine()
        return sb.toString()
    }

    private fun center(width: Int, text: String): String {
        // No right padding is added. At width 32 a 10-character text gets 11 leading spaces, and
        // text wider than the line is left as is, not cut.
        val pad = maxOf(0, (width - text.length) / 2)
        return " ".repeat(pad) + text
    }

    private fun line(width: Int, char: String = "-"): String {
        return char.repeat(width)
    }

    private fun row(width: Int, left: String, right: String): String {
        val gap = width - left.length - right.length
        // When both parts fit, the gap fills the width exactly, so left 6 plus right 8 at width 32
        // leaves 18 spaces. Otherwise the left part is cut so that it, one space and the right
        // part fill the width, which means a right part at least as wide as the line pushes the
        // row past it.
        return if (gap > 0) left + " ".repeat(gap) + right else left.take(maxOf(0, width - right.length - 1)) + " " + right
    }

    private fun sectionHeader(sb: StringBuilder, width: Int, title: String) {
        sb.appendLine(line(width, "-"))
        sb.appendLine(center(width, title))
        sb.appendLine(line(width, "-"))
    }

    // ── ESC/POS helpers ─────────────────────────────────────────────────────

    fun generateBarcodeEscPos(barcode: String): ByteArray {
        // An empty result is what tells wrapEscPos to use the layout without a barcode.
        if (barcode.isBlank()) return ByteArray(0)
        val data = barcode.toByteArray(Charsets.US_ASCII)
        return byteArrayOf() + data + byteArrayOf()
    }

    // Leyenda impresa bajo el timbre.
    val TIMBRE_LEGEND_LINES = listOf(
        "Timbre Electrónico SII",
        "Res. N° 80 del 2014",
        "Verifique documento en www.sii.cl",
    )

    // Raster enviado en bloques de hasta 64 filas.
    private fun rasterEscPos(raster: MonoRaster): ByteArray {
        var out = ByteArray(0)
        val widthBytes = raster.widthBytes
        var y = 0
        while (y < raster.height) {
            // A raster 150 rows high goes out in bands of 64, 64 and 22 rows. raster.rows must
            // hold height times widthBytes bytes stored row by row, or copyOfRange throws.
            val rows = minOf(64, raster.height - y)
            out += byteArrayOf()
            out += raster.rows.copyOfRange(y * widthBytes, (y + rows) * widthBytes)
            y += rows
        }
        return out + byteArrayOf()
    }

    val CUT_BYTES = byteArrayOf()

    // Texto → CP437: acentos y ñ como bytes de un byte.
    // Lo fuera del mapa cae a '?'.
    private fun cp437Bytes(text: String): ByteArray {
        val cp = mapOf(
            'á' to 0xA0, 'í' to 0xA1, 'ó' to 0xA2, 'ú' to 0xA3, 'ñ' to 0xA4, 'Ñ' to 0xA5,
            'ª' to 0xA6, 'º' to 0xA7, '¿' to 0xA8, '¡' to 0xAD, '«' to 0xAE, '»' to 0xAF,
            '°' to 0xF8, '·' to 0xFA,
            'é' to 0x82, 'É' to 0x90, 'ç' to 0x87, 'Ç' to 0x80, 'ü' to 0x81, 'Ü' to 0x9A,
            'ä' to 0x84, 'Ä' to 0x8E, 'ö' to 0x94, 'Ö' to 0x99,
            'à' to 0x85, 'è' to 0x8A, 'ë' to 0x89, 'ï' to 0x8B, 'î' to 0x8C, 'ù' to 0x97,
            'â' to 0x83, 'ê' to 0x88, 'ô' to 0x93, 'û' to 0x96, 'å' to 0x86, 'æ' to 0x91, 'Æ' to 0x92,
            '£' to 0x9C, '¥' to 0x9D, '½' to 0xAB, '¼' to 0xAC,
            'Ó' to 'O'.code, 'Á' to 'A'.code, 'Í' to 'I'.code, 'Ú' to 'U'.code,
            'À' to 'A'.code, 'È' to 'E'.code, 'Ì' to 'I'.code, 'Â' to 'A'.code, 'Ê' to 'E'.code, 'Î' to 'I'.code,
            '–' to '-'.code, '—' to '-'.code, '“' to '"'.code, '”' to '"'.code, '‘' to '\''.code, '’' to '\''.code,
        )
        val out = ArrayList<Byte>(text.length)
        for (ch in text) {
            val v = when {
                // ASCII passes through unchanged, mapped characters become one byte, and some
                // uppercase accented letters and typographic dashes and quotes fall back to plain
                // ASCII.
                ch.code < 0x80 -> ch.code
                else -> cp[ch] ?: '?'.code
            }
            out.add(v.toByte())
        }
        return out.toByteArray()
    }

    fun wrapEscPos(
        receiptText: String,
        saleBarcode: String = "",
        timbreRaster: MonoRaster? = null,
    ): ByteArray {
        val init = byteArrayOf()
        val textBytes = cp437Bytes(receiptText)
        val barcodeBytes = generateBarcodeEscPos(saleBarcode)
        val centerAlign = byteArrayOf()
        val leftAlign = byteArrayOf()
        val feedAfterBarcode = byteArrayOf()

        // Timbre: raster térmico + leyenda.
        val timbreSection = timbreRaster?.let {
            // The legend is wrapped in newlines so it starts below the raster and ends on its own
            // line.
            cp437Bytes("\n" + TIMBRE_LEGEND_LINES.joinToString("\n") + "\n").let { legend ->
                rasterEscPos(it) +
                    byteArrayOf() +
                    legend +
                    byteArrayOf() +
                    leftAlign
            }
        } ?: ByteArray(0)

        // With a barcode, the barcode block goes between the text and the timbre section and
        // alignment ends reset to left. Without one, the timbre follows the text directly, and a
        // null raster leaves only the text.
        return if (barcodeBytes.isNotEmpty()) {
            init + textBytes + centerAlign + barcodeBytes + feedAfterBarcode + timbreSection + leftAlign
        } else {
            init + textBytes + timbreSection
        }
    }
}
