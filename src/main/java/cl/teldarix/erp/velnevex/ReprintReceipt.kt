package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun reprintReceipt(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    sale: RecentSaleSummary,
    businessName: String,
    subtotalCents: Long,
    taxCents: Long,
    footerText: String,
    printResult: MutableState<String?>,
    printing: MutableState<Boolean>,
) {
    runCatching {
        val emission = ErpApi.getSaleEmission(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            saleId = sale.id,
        )
        // A null emission counts as not emitted, so an internal document still prints.
        val emitted = emission?.emitted == true
        val data = ReceiptPrinter.ReceiptData(
            businessName = businessName.ifBlank { sale.siteName },
            businessRut = "",
            documentType = if (emitted) "BOLETA ELECTRÓNICA" else "DOCUMENTO INTERNO",
            customerName = sale.customerName.ifBlank { "Cliente" },
            paymentMethod = sale.paymentMethod.ifBlank { "—" },
            salespersonName = sale.salespersonName.ifBlank { "—" },
            items = sale.items.map {
                ReceiptPrinter.ReceiptLine(
                    productName = it.productName,
                    quantity = it.quantity,
                    unitPriceCents = it.unitPriceCents,
                    totalPriceCents = it.totalPriceCents,
                )
            },
            subtotalCents = subtotalCents,
            taxCents = taxCents,
            totalCents = sale.totalCents,
            createdAt = sale.createdAt?.take(16)?.replace("T", " ") ?: "",
            ticketNumber = if (emitted && emission != null) emission.dteFolio.toString() else "",
            notes = "",
            footerText = footerText,
            footerCentered = true,
            saleAmountForBarcode = sale.saleBarcode,
            rutEmisor = if (emitted && emission != null) emission.rutEmisor.orEmpty() else "",
            modalidadLabel = if (emitted) "MODALIDAD: " + (
                if (emission?.ambiente == "produccion") "PRODUCCIÓN" else "CERTIFICACIÓN"
            ) else "",
            emitted = emitted,
        )
        val timbreMaxWidthPx = PrintJobs.timbreWidthDots()
        // emitted is true only when emission is non-null, so the !! cannot throw. A blank pdf417
        // prints without a timbre.
        val timbreRaster = if (emitted && emission!!.pdf417.isNotBlank()) {
            decodePngToMonoRaster(emission.pdf417, timbreMaxWidthPx)
        } else {
            null
        }
        val ok = PrintJobs.printBoleta(
            data = data,
            barcodeRaw = sale.saleBarcode,
            timbreRaster = timbreRaster,
        )
        // The null check comes first, so a failed lookup is reported as an error even though the
        // internal document was printed.
        printResult.value = when {
            emission == null -> "Error al consultar la emision"
            !emitted -> "Documento interno reimpreso (sin boleta emitida)"
            ok -> "Boleta reimpresa · Folio ${emission.dteFolio} con timbre"
            else -> "Error al reimprimir la boleta"
        }
    }.onFailure { printResult.value = it.message ?: "Error al imprimir" }
    // This runs after success or any caught failure, so the printing flag is always cleared.
    printing.value = false
}
