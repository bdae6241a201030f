/*
 * Holds one report's title, subtitle, KPI label/value pairs, table and optional note, and renders
 * it either as fixed-width text lines no longer than cols or as a standalone HTML page. toPdfLines
 * reuses the text layout at 95 columns.
 */
package cl.teldarix.erp.velnevex

/** Uniform report data consumed by the exporters (thermal lines, HTML, PDF lines). */
data class ReportExportData(
    val title: String,
    val subtitle: String = "",
    val kpis: List<Pair<String, String>> = emptyList(),
    val columns: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val note: String? = null,
) {
    /** Builds monospaced thermal lines (width-limited, centered title, padded table). */
    fun toThermalLines(cols: Int): List<String> {
        val out = mutableListOf<String>()
        out += "=".repeat(cols)
        // Cuts to cols, then left-pads by half the leftover space; for example, cols 32 and
        // "VENTAS" (6 chars) give 13 spaces.
        fun center(s: String) {
            val t = s.take(cols)
            val pad = ((cols - t.length) / 2).coerceAtLeast(0)
            out += " ".repeat(pad) + t
        }
        center(title.uppercase())
        if (subtitle.isNotBlank()) center(subtitle)
        out += "-".repeat(cols)
        kpis.forEach { out += "${it.first}: ${it.second}".wrapLine(cols) }
        // The table is drawn only when both headers and rows exist; a header-only table prints
        // nothing here.
        if (columns.isNotEmpty() && rows.isNotEmpty()) {
            out += "-".repeat(cols)
            // Column widths fit to content; the widest shrinks (not below 3) until the line fits.
            val n = columns.size
            // Each width is the longest of the header and that column's cells, and a missing cell
            // counts as 0. Example: headers [Producto, Cant] and row [Cafe molido premium, 2] give
            // widths [19, 4] and total 19+4+1 = 24; at cols 20 the loop trims the first column
            // four times to 15, making the total 20.
            val widths = IntArray(n) { i -> maxOf(columns[i].length, rows.maxOfOrNull { it.getOrNull(i)?.length ?: 0 } ?: 0) }
            var total = widths.sum() + (n - 1)
            while (total > cols) {
                val i = widths.indices.maxByOrNull { widths[it] } ?: break
                // Shrinking stops at width 3, so total may stay above cols; wrapLine then splits
                // the rows.
                if (widths[i] <= 3) break
                widths[i]--
                total--
            }
            // Each cell is cut or padded to its column's width. Cells beyond the header count are
            // dropped, and trailing spaces are removed.
            fun row(cells: List<String>): String =
                (0 until n).joinToString(" ") { i ->
                    val c = cells.getOrNull(i) ?: ""
                    c.take(widths[i]).padEnd(widths[i])
                }.trimEnd()
            out += row(columns).wrapLine(cols)
            // Matches the table width, capped at cols when shrinking stopped early.
            out += "-".repeat(minOf(cols, total))
            rows.forEach { out += row(it).wrapLine(cols) }
        }
        if (!note.isNullOrBlank()) {
            out += "-".repeat(cols)
            out += note.wrapLine(cols)
        }
        out += "=".repeat(cols)
        return out
    }

    /**
     * Hard-wraps every cols characters without looking for word boundaries: 70 chars at cols 32
     * become 32, 32 and 6. An empty string still yields one empty line.
     */
    private fun String.wrapLine(cols: Int): List<String> {
        if (isEmpty()) return listOf("")
        val res = mutableListOf<String>()
        var s = this
        while (s.length > cols) {
            res += s.take(cols)
            s = s.drop(cols)
        }
        res += s
        return res
    }

    /** Generates an HTML document for PDF/print. */
    fun toHtml(): String = buildString {
        appendLine("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>")
        appendLine("body{font-family:sans-serif;margin:24px;color:#111}")
        appendLine("h1{font-size:20px;margin:0}")
        appendLine(".sub{color:#666;font-size:12px;margin:4px 0 16px}")
        appendLine(".kpis{display:flex;flex-wrap:wrap;gap:8px;margin-bottom:16px}")
        appendLine(".kpi{background:#f2f4f2;border-radius:8px;padding:8px 12px;font-size:12px}")
        appendLine(".kpi b{display:block;font-size:14px;color:#161616}")
        appendLine("table{border-collapse:collapse;width:100%;font-size:12px}")
        appendLine("th,td{border:1px solid #ddd;padding:6px 8px;text-align:left}")
        appendLine("th{background:#f7f7f7}")
        appendLine(".note{margin-top:14px;font-size:11px;color:#8a4b20}")
        appendLine("</style></head><body>")
        appendLine("<h1>${title.escapeHtml()}</h1>")
        if (subtitle.isNotBlank()) appendLine("<div class=\"sub\">${subtitle.escapeHtml()}</div>")
        if (kpis.isNotEmpty()) {
            appendLine("<div class=\"kpis\">")
            // The value is shown bold above its label, the reverse of the text order.
            kpis.forEach { appendLine("<div class=\"kpi\"><b>${it.second.escapeHtml()}</b>${it.first.escapeHtml()}</div>") }
            appendLine("</div>")
        }
        // Unlike the text layout, the headers appear even when rows is empty, and each row emits
        // only the cells it has.
        if (columns.isNotEmpty()) {
            appendLine("<table><thead><tr>")
            columns.forEach { appendLine("<th>${it.escapeHtml()}</th>") }
            appendLine("</tr></thead><tbody>")
            rows.forEach { r ->
                appendLine("<tr>")
                r.forEach { appendLine("<td>${it.escapeHtml()}</td>") }
                appendLine("</tr>")
            }
            appendLine("</tbody></table>")
        }
        if (!note.isNullOrBlank()) appendLine("<div class=\"note\">${note.escapeHtml()}</div>")
        appendLine("</body></html>")
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped again.
     */
    private fun String.escapeHtml(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun toPdfLines(): List<String> = toThermalLines(95)
}
