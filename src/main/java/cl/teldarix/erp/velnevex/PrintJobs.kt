package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Despacha impresiones (boletas, stickers, reportes) según la configuración de [PrintSettings],
 * usando la impresora de ese tipo cuando está definida o la emparejada como respaldo.
 */
object PrintJobs {

    // Trabajos secuenciados para que dos impresiones seguidas no se crucen.
    private val ioLock = Mutex()
    // Dirección de la impresora con la conexión persistente abierta.
    private var connectedAddress: String? = null

    // ESC p: pulso a la cajonera conectada a la boletera.
    // m=0 (pin 2), t1=25 (~50 ms), t2=250 (~500 ms).
    private val cashDrawerPulse = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

    // Keep-alive: enviar un status periódicamente mantiene viva la conexión con la impresora.
    private var keepAliveJob: Job? = null
    private val keepAliveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun startKeepAlive() {
        // Calling this while the loop is running does nothing, so there is never more than one
        // loop.
        if (keepAliveJob?.isActive == true) return
        keepAliveJob = keepAliveScope.launch {
            while (isActive) {
                // The first status goes out only after the first 2-minute wait (120000 ms), not at
                // start.
                delay(2 * 60 * 1000L)
                // Only the boleta printer is kept alive. With no resolvable address the loop just
                // waits again.
                resolveAddress(PrintJobType.BOLETA)?.let { addr ->
                    if (BluetoothPrinterManager.isConnected()) {
                        // Mantener vivo el enlace: solicitud de status sin imprimir nada.
                        if (!BluetoothPrinterManager.isTsplPrinter()) {
                            BluetoothPrinterManager.sendBytes(byteArrayOf(0x10, 0x04, 0x01))
                        }
                    } else {
                        // El enlace se cayó: reconectar en silencio.
                        connectedAddress = if (BluetoothPrinterManager.openPersistentConnection(addr)) addr else null
                    }
                }
            }
        }
    }

    fun activePrinterAddress(): String? = connectedAddress

    /** Registra que ya hay una conexión activa. */
    fun noteConnection(address: String?) {
        // Passing null drops the tracked address, so the next send reconnects.
        connectedAddress = address
    }

    /** Dirección de la impresora del tipo: la propia si está definida, si no la emparejada. */
    fun resolveAddress(type: PrintJobType): String? {
        // A blank own address falls back to the paired printer, which may also be null.
        val own = PrintSettings.profile(type).printerAddress
        return own.ifBlank { BluetoothPrinterManager.pairedPrinterAddress }
    }

    /** Ancho en puntos del papel de boleta (8 puntos por mm, mínimo 280). */
    fun timbreWidthDots(): Int =
        (PrintSettings.boleta.widthMm * 8f).toInt().coerceAtLeast(280)

    /** Bytes de la boleta, sin enviar. */
    fun boletaBytes(data: ReceiptPrinter.ReceiptData, saleBarcode: String = "", timbreRaster: MonoRaster? = null): ByteArray {
        val mm = PrintSettings.boleta.widthMm
        // El código de barras de la venta sale solo en la boleta sin timbre.
        val barcode = if (data.timbre) "" else saleBarcode
        // El timbre se escala al ancho de la boleta (12 puntos por carácter).
        val timbre = timbreRaster?.let { it.scaledToWidth(PrintSettings.charsPerLine(PrintJobType.BOLETA) * 12) }
        // The TSPL path never prints the sale barcode.
        return if (PrintSettings.isTspl(PrintJobType.BOLETA)) {
            TsplPrinter.formatReceipt(data, mm, timbre)
        } else {
            ReceiptPrinter.wrapEscPos(
                ReceiptPrinter.formatReceipt(data, mm, PrintSettings.charsPerLine(PrintJobType.BOLETA)),
                barcode,
                timbre
            )
        }
    }

    /** Imprime la boleta. Devuelve true si se envió. */
    suspend fun printBoleta(data: ReceiptPrinter.ReceiptData, saleBarcode: String = "", timbreRaster: MonoRaster? = null): Boolean =
        send(PrintJobType.BOLETA, cutAfter = true) { boletaBytes(data, saleBarcode, timbreRaster) }

    /** Abre la cajonera de dinero conectada a la boletera. Devuelve true si se envió. */
    suspend fun openCashDrawer(): Boolean {
        // El pulso ESC/POS no aplica a una boletera configurada como TSPL.
        if (PrintSettings.isTspl(PrintJobType.BOLETA)) {
            println("[CashDrawer] No se envió el pulso: la impresora de boletas está configurada como TSPL.")
            return false
        }
        // A copy is sent, so the shared pulse array never leaves this object.
        val opened = send(PrintJobType.BOLETA) { cashDrawerPulse.copyOf() }
        if (!opened) println("[CashDrawer] No se pudo enviar el pulso a la impresora de boletas.")
        return opened
    }

    /** Etiqueta con bytes ya armados. Devuelve true si se envió. */
    suspend fun printSticker(bytes: ByteArray): Boolean =
        send(PrintJobType.STICKER) { bytes }

    /** Reporte de líneas de texto plano sobre la impresora de boletas. */
    suspend fun printReport(lines: List<String>): Boolean {
        val type = PrintJobType.BOLETA
        return send(type, cutAfter = true) {
            if (PrintSettings.isTspl(type)) {
                TsplPrinter.formatTextReport(lines, PrintSettings.boleta.widthMm)
            } else {
                val width = PrintSettings.charsPerLine(type)
                // Long lines are cut, not wrapped: with 32 chars per line, a 40-char line loses
                // its last 8.
                ReceiptPrinter.wrapEscPos(lines.joinToString("\n") { it.take(width) })
            }
        }
    }

    /**
     * Runs under ioLock, so jobs go out one at a time. Building the bytes or sending them can
     * throw, and any exception makes the job return false.
     */
    private suspend fun send(type: PrintJobType, cutAfter: Boolean = false, buildBytes: () -> ByteArray): Boolean =
        ioLock.withLock {
            val addr = resolveAddress(type)
            try {
                // Conexión persistente: abrir el socket si no hay uno vivo y reutilizarlo,
                // en vez de conectar por cada impresión.
                if (addr != null && (connectedAddress != addr || !BluetoothPrinterManager.isConnected())) {
                    // Only one connection is tracked, so the old socket is closed before opening
                    // another.
                    if (BluetoothPrinterManager.isConnected()) BluetoothPrinterManager.disconnect()
                    connectedAddress = if (BluetoothPrinterManager.openPersistentConnection(addr)) addr else null
                }
                val bytes = buildBytes()
                println("[Print] $type -> ${addr ?: "(conexion activa)"} formato=${if (PrintSettings.isTspl(type)) "TSPL" else "ESC/POS"} bytes=${bytes.size}")
                // Order matters. A live socket is reused first. With no address and no socket the
                // job fails. Otherwise a one-off connectAndPrint is tried.
                val ok = when {
                    BluetoothPrinterManager.isConnected() -> BluetoothPrinterManager.sendBytes(bytes)
                    addr == null -> false
                    else -> BluetoothPrinterManager.connectAndPrint(addr, bytes)
                }
                println("[Print] resultado: $ok")
                // With cutAfter, the result is that of the cut command, not of the print. TSPL
                // printers never get the cut.
                if (ok && cutAfter && !PrintSettings.isTspl(type)) {
                    // El corte se manda aparte, tras una breve pausa.
                    kotlinx.coroutines.delay(600)
                    when {
                        BluetoothPrinterManager.isConnected() -> BluetoothPrinterManager.sendBytes(
                            ReceiptPrinter.CUT_BYTES
                        )
                        addr == null -> false
                        else -> BluetoothPrinterManager.connectAndPrint(addr, ReceiptPrinter.CUT_BYTES)
                    }
                } else ok
            } catch (e: Exception) {
                false
            }
        }
}
