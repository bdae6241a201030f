/*
 * Reprints a past sale's receipt. It fetches the sale's tax emission, builds ReceiptData from the
 * sale and that emission, turns the PDF417 timbre into a raster when there is one, and sends the
 * job to PrintJobs. The outcome message goes to printResult, and printing is cleared at the end
 * whether or not anything threw.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun reprintReceipt(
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
        // If this lookup throws, printing is skipped entirely and the exception message ends up in
        // onFailure.
        val emission = ErpApi.getSaleEmission(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            saleId = sale.id,
        )
        // Only an emission flagged as emitted counts. A missing emission and emitted=false both
        // produce an internal document with no folio, no RUT and no timbre.
        val emitted = emission?.emitted == true
        // For the document type, tipoDte 33 prints as a factura, and any other emitted type prints
        // as a boleta.
        val data = ReceiptPrinter.ReceiptData(
            businessName = businessName.ifBlank { sale.siteName },
            siteName = sale.siteName,
            documentType = if (!emitted) "DOCUMENTO INTERNO" else if (emission?.tipoDte == 33) "FACTURA ELECTRÓNICA" else "BOLETA ELECTRÓNICA",
            customerName = sale.customerName.ifBlank { "Cliente" },
            paymentMethod = sale.paymentMethod.ifBlank { "—" },
            salespersonName = sale.salespersonName.ifBlank { "—" },
            lines = sale.items.map {
                ReceiptPrinter.ReceiptLine(
                    name = it.productName,
                    quantity = it.quantity,
                    unitPriceCents = it.unitPriceCents,
                    totalCents = it.totalPriceCents,
                )
            },
            subtotalCents = subtotalCents,
            taxCents = taxCents,
            totalCents = sale.totalCents,
            timestamp = sale.createdAt?.take(16)?.replace("T", " ") ?: "",
            documentNumber = if (emitted && emission != null) emission.dteFolio.toString() else "",
            footerText = footerText,
            saleBarcode = sale.saleBarcode,
            companyRut = if (emitted && emission != null) emission.rutEmisor.orEmpty() else "",
            emissionMode = if (emitted) "MODALIDAD: " + (
                if (emission?.ambiente == EmissionSettings.MODE_PROD) "PRODUCCIÓN" else "CERTIFICACIÓN"
            ) else "",
            timbre = emitted,
        )
        // The width limit in dots passed to the PNG-to-monochrome conversion of the timbre.
        val timbreMaxWidthPx = PrintJobs.timbreWidthDots()
        // A blank pdf417 prints without a timbre.
        val timbreRaster = if (emitted && emission.pdf417.isNotBlank()) {
            decodePngToMonoRaster(emission.pdf417, timbreMaxWidthPx)
        } else {
            null
        }
        val ok = PrintJobs.printBoleta(
            data = data,
            saleBarcode = sale.saleBarcode,
            timbreRaster = timbreRaster,
        )
        // The null check comes first, so a failed lookup is reported as an error even though the
        // internal document was printed. A failed print is reported as an error.
        printResult.value = when {
            emission == null -> "Error al consultar la emision"
            // For example, emitted=false with a successful print gives the internal-document
            // message, while emitted=true with ok gives the folio message.
            !emitted && ok -> "Documento interno reimpreso (sin boleta emitida)"
            ok -> "Boleta reimpresa · Folio ${emission.dteFolio} con timbre"
            else -> "Error al reimprimir la boleta"
        }
    }.onFailure { printResult.value = it.message ?: "Error al imprimir" }
    // This runs after runCatching, so the busy flag clears even when the lookup or the print
    // throws.
    printing.value = false
}
