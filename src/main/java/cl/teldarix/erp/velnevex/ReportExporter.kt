/*
 * Keeps an application context and an optional Activity from init, and uses them to print HTML
 * through the system print framework and to save PDF bytes into Downloads. printNative and savePdf
 * do nothing or return null until init has supplied a Context. Printing loads the HTML into an
 * off-screen WebView on the main thread and hands it to PrintManager only after the page finishes
 * loading, while the shared printing flag drops overlapping requests. pdfBytes uses no stored
 * state.
 */
package cl.teldarix.erp.velnevex

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

import kotlin.text.Regex

/** Native report printing and PDF saving. */
object ReportExporter {

    private var appContext: Context? = null
    private var activityRef: WeakReference<Activity>? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var printing = false
    // Holds the WebView being printed until its page has loaded, so it is not collected first.
    private var printWebView: WebView? = null

    fun init(ctx: Any?) {
        // A non-Context argument keeps the stored application context. The Activity reference is
        // always replaced, and cleared when ctx is not an Activity.
        appContext = (ctx as? Context)?.applicationContext ?: appContext
        activityRef = (ctx as? Activity)?.let { WeakReference(it) }
    }

    /** Prints HTML through the system PrintManager (system print dialog / PDF). */
    fun printNative(title: String, html: String) {
        val ctx = appContext ?: return
        try {
            // WebView must be created on the main thread, so the whole job is posted there. The
            // outer catch covers post itself failing.
            mainHandler.post {
                // Ignore requests while a print is already being prepared.
                if (printing) return@post
                // Reset on every exit: a missing PrintManager, a missing adapter, after print, or
                // in reportPrintError.
                printing = true
                try {
                    val pm = ctx.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: run {
                        printing = false
                        return@post
                    }
                    val webViewCtx = activityRef?.get() ?: ctx
                    val web = WebView(webViewCtx)
                    printWebView = web
                    web.setBackgroundColor(Color.WHITE)
                    var printJobStarted = false
                    web.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // onPageFinished can fire more than once, so this flag keeps it to one
                            // print job per request.
                            if (printJobStarted) return
                            printJobStarted = true
                            printWebView = null
                            try {
                                val adapter = view?.createPrintDocumentAdapter("Informe - $title") ?: run {
                                    printing = false
                                    return
                                }
                                val attrs = PrintAttributes.Builder()
                                    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                                    .build()
                                // Letter paper is preselected. The flag is reset once print
                                // returns, so another request is accepted after the job is handed
                                // over.
                                pm.print("TELDARIX - $title", adapter, attrs)
                                printing = false
                            } catch (e: Throwable) {
                                reportPrintError(ctx, e)
                            }
                        }
                    }
                    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                } catch (e: Throwable) {
                    reportPrintError(ctx, e)
                }
            }
        } catch (e: Throwable) {
            reportPrintError(ctx, e)
        }
    }

    /**
     * Resets the flag so later requests are not blocked, then logs the error and shows it in a
     * toast.
     */
    private fun reportPrintError(ctx: Context, e: Throwable) {
        printing = false
        Log.e("ReportExporter", "Impresión nativa falló", e)
        Toast.makeText(ctx, "No se pudo abrir la impresión: ${e.message ?: "error desconocido"}", Toast.LENGTH_LONG).show()
    }

    /**
     * Saves PDF bytes to Downloads.
     * @param fileName base name without extension; characters outside letters, digits, space, _ and - become _.
     * @param pdfBytes valid PDF bytes.
     * @return human-readable location or null on failure.
     */
    fun savePdf(fileName: String, pdfBytes: ByteArray): String? {
        val ctx = appContext ?: return null
        // Characters outside the allowed class become _, and a blank result falls back to informe;
        // for example, "Ventas enero/marzo" saves as "Ventas enero_marzo.pdf".
        val safe = fileName.replace(Regex("[^A-Za-z0-9\u00e1\u00e9\u00ed\u00f3\u00fa\u00f1\u00d1 _-]"), "_").ifBlank { "informe" }
        val name = "$safe.pdf"
        return try {
            // From Android 10 the file is written through MediaStore and a display location is
            // returned. Older versions write directly and return the absolute path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return null
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(pdfBytes) } ?: return null
                "Descargas/$name"
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!dir.exists()) dir.mkdirs()
                val file = File(dir, name)
                FileOutputStream(file).use { it.write(pdfBytes) }
                file.absolutePath
            }
        } catch (e: Exception) {
            null
        }
    }

    /** A text-only PDF of [lines]: Courier 8 pt on US Letter, 72 lines a page, Latin-1 text. */
    fun pdfBytes(lines: List<String>): ByteArray {
        // An empty list still yields one blank page, so the page tree is never empty.
        val pages = lines.chunked(72).ifEmpty { listOf(emptyList()) }
        // Object number = index + 1: 1 is the catalog, 2 is the page tree (filled in later) and 3
        // is the font. Each page then adds a content stream and a page object.
        val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>")
        val kids = pages.map { page ->
            val text = page.joinToString(" ") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T*" }
            // With 10-pt leading from y = 756, the 72nd line sits at 756 − 71×10 = 46 pt.
            val stream = "BT /F1 8 Tf 10 TL 36 756 Td $text ET"
            objs += "<< /Length ${stream.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$stream\nendstream"
            // objs.size here is the stream just added. For the first page, the stream is object 4,
            // the page becomes object 5 and the kid is "5 0 R".
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objs.size} 0 R >>"
            "${objs.size} 0 R"
        }
        objs[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${pages.size} >>"
        val out = ByteArrayOutputStream()
        fun write(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        // Each object's byte offset is taken before it is written, for the xref table.
        val offsets = objs.mapIndexed { i, o -> out.size().also { write("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.size()
        // Entry 0 is the free head. Each entry is exactly 20 bytes, including a 10-digit offset.
        write("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }
}
