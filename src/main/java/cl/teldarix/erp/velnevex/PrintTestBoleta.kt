package cl.teldarix.erp.velnevex

/**
 * Imprime un recibo de prueba a traves de [PrintJobs.printBoleta].
 */
suspend fun printTestBoleta() {
    // The amounts add up: one line of 1 at 1000, then subtotal 840 plus iva 160 gives total 1000.
    val receipt =
        ReceiptPrinter.ReceiptData(
            businessName = "Prueba de impresion",
            businessRut = "",
            documentName = "DOCUMENTO INTERNO",
            customerName = "Cliente prueba",
            paymentMethod = "EFECTIVO",
            cashier = "Sistema",
            lines = listOf(ReceiptPrinter.ReceiptLine("Item de prueba", 1.0, 1000, 1000)),
            subtotal = 840,
            iva = 160,
            total = 1000,
            footer = "Prueba",
            headerText = "Configuracion",
        )
    PrintJobs.printBoleta(receipt)
}
