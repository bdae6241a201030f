/*
 * Builds a fixed sample receipt stamped with the current date and time. It hands the receipt to
 * PrintJobs.printBoleta, so the test goes through the boleta job.
 */
package cl.teldarix.erp.velnevex

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Imprime un recibo de prueba a traves de [PrintJobs.printBoleta].
 */
suspend fun printTestBoleta() {
    // Amounts are in cents: subtotal 840 plus tax 160 gives the total 1000, which matches the 1000
    // values on the single line.
    val receipt =
        ReceiptPrinter.ReceiptData(
            businessName = "Prueba de impresion",
            companyRut = "",
            documentType = "DOCUMENTO INTERNO",
            customerName = "Cliente prueba",
            paymentMethod = "EFECTIVO",
            salespersonName = "Sistema",
            lines = listOf(ReceiptPrinter.ReceiptLine("Item de prueba", 1.0, 1000, 1000)),
            subtotalCents = 840,
            taxCents = 160,
            totalCents = 1000,
            footerText = "Prueba",
            siteName = "Configuracion",
            timestamp = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date()),
        )
    PrintJobs.printBoleta(receipt)
}
