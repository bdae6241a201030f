/*
 * Runs the follow-up work after a walk-in sale is recorded: it may issue a tax document through
 * the ERP API, prints the ticket, and opens the cash drawer. The UI builds a WalkInRequest, and
 * processWalkInSaleEffect reads it together with Compose state holders. The function writes the
 * result of issuing to the sale dialog's message and error flag. The issue result then decides the
 * label, folio, issuer RUT and timbre on the printed ticket. Every step runs in one try block, so
 * a failure is only logged and never reaches the caller.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Datos de la venta mostrador que necesitan la emisión tributaria y la
 * impresión del ticket.
 */
internal class WalkInRequest(
    val canEmit: Boolean,
    val salesCfg: SalesConfig?,
    val effectivePaymentMethod: String,
    val receiptItems: List<Pair<InventoryItemSummary, Int>>,
    val receiptProductItems: List<Pair<PreparedProductSummary, Int>>,
    val receiptComboItems: List<Pair<ComboSummary, Int>>,
    val total: Long,
    val businessId: String?,
    val receiptAdjustCents: Long,
    val timestamp: String?,
    val businessName: String,
    val customerName: String,
    val paymentMethod: String,
    val salespersonName: String,
    val netSubtotal: Long,
    val taxAmount: Long,
    val grossTotal: Long,
    val cashReceived: Long,
    val cashChange: Long,
    val taxIncluded: Boolean,
    val receiptNumber: String,
)

/**
 * Efectos posteriores a la venta mostrador: emisión del documento tributario,
 * impresión del ticket y apertura de la gaveta en pagos en efectivo.
 */
internal suspend fun processWalkInSaleEffect(
    req: WalkInRequest,
    topNavSelected: MutableState<String>,
    saleDialogMessage: MutableState<String>,
    saleDialogIsError: MutableState<Boolean>,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    saleId: String,
    customerRut: MutableState<String>,
) {
    /**
     * Request fields are copied into local names used below; receiptNumber becomes saleBarcode,
     * which goes both into ReceiptData and as a separate argument to printBoleta.
     */
    val canEmit = req.canEmit
    val salesCfg = req.salesCfg
    val effectivePaymentMethod = req.effectivePaymentMethod
    val receiptItems = req.receiptItems
    val receiptProductItems = req.receiptProductItems
    val receiptComboItems = req.receiptComboItems
    val total = req.total
    val businessId = req.businessId
    val receiptAdjustCents = req.receiptAdjustCents
    val receiptTimestamp = req.timestamp
    val businessName = req.businessName
    val receiptCustomer = req.customerName
    val receiptPayment = req.paymentMethod
    val receiptSalesperson = req.salespersonName
    val receiptNetSubtotal = req.netSubtotal
    val receiptTaxCents = req.taxAmount
    val receiptGrossTotal = req.grossTotal
    val receiptCashReceived = req.cashReceived
    val receiptCashChange = req.cashChange
    val taxInc = req.taxIncluded
    val saleBarcode = req.receiptNumber
    /**
     * A throw anywhere below skips every step after it, but dialog values already set stay as they
     * are.
     */
    try {
        // ── Emisión online: documento tributario ──
        val emitResult = if (canEmit) {
            // Any value other than "BOLETA" after uppercasing skips the payment-method check, so a
            // factura is always sent when canEmit is true.
            val emitDocType = topNavSelected.value.uppercase()
            // La boleta solo se emite si el medio de pago la emite; la factura siempre.
            val emitePorPago = !(emitDocType == "BOLETA" &&
                !boletaEmitePorPago(salesCfg, effectivePaymentMethod))
            // For example, BOLETA with a payment method for which boletaEmitePorPago returns false
            // gives emitePorPago false: no API call is made, emitResult stays null and the ticket
            // prints as an internal document.
            if (!emitePorPago) {
                // Venta sin boleta: aviso informativo, no de error.
                saleDialogMessage.value =
                    "Venta registrada · Sin boleta — el medio de pago " +
                        "${paymentKeyLabel(effectivePaymentMethod)} no emite boleta"
                // Nothing later overwrites this message when no boleta is issued, so it stays the
                // final dialog text.
                saleDialogIsError.value = false
            }
            // Bulk quantities are in grams; for example, qty 1500 is sent as cantidad 1.5 in the
            // item's weightUnit, and dteUnitPriceCents works out the unit price from that amount
            // and the line total.
            val inventoryEmitItems = receiptItems.map { (item, qty) ->
                // Granel: precio unitario a partir del total de línea y el peso vendido.
                val netPrice = if (item.isGranel) {
                    dteUnitPriceCents(qty / 1000.0, lineTotalCents(item, qty))
                } else {
                    effectiveUnitPrice(item, qty)
                }
                EmitSaleItemPayload(
                    nombre = item.name,
                    cantidad = if (item.isGranel) qty / 1000.0 else qty.toDouble(),
                    precioUnitarioCents = netPrice,
                    unidadMedida = if (item.isGranel) item.weightUnit else "unidad",
                )
            }
            // Prepared products send their list sale price and sale unit without any weight
            // conversion.
            val productEmitItems = receiptProductItems.map { (product, qty) ->
                EmitSaleItemPayload(
                    nombre = product.name,
                    cantidad = qty.toDouble(),
                    precioUnitarioCents = product.salePriceCents,
                    unidadMedida = product.saleUnit,
                )
            }
            // Combos send their combo price, with "combo" as the unit.
            val comboEmitItems = receiptComboItems.map { (combo, qty) ->
                EmitSaleItemPayload(
                    nombre = combo.name,
                    cantidad = qty.toDouble(),
                    precioUnitarioCents = combo.priceCents,
                    unidadMedida = "combo",
                )
            }
            // La diferencia de redondeo contra el total se absorbe en el último ítem.
            val emitItems = absorbRoundingIntoLastEmitItem(
                inventoryEmitItems + productEmitItems + comboEmitItems,
                total,
            )
            // Reached only with canEmit true; when it is false, the whole branch gives null and
            // nothing is sent.
            if (emitePorPago) {
                val result = try {
                    // A missing businessId is sent as an empty string.
                    ErpApi.emitSaleDocument(apiBaseUrl, bootstrap.login.accessToken, businessId.orEmpty(), EmitSaleRequest(
                        saleId = saleId,
                        documentType = emitDocType,
                        boletaType = "AFECTA",
                        ambiente = EmissionSettings.mode,
                        customerName = receiptCustomer,
                        customerRut = customerRut.value.ifBlank { "" },
                        paymentMethod = receiptPayment,
                        items = emitItems,
                    ))
                } catch (_: Throwable) {
                    // Any failure of the call, including a network error, becomes null, so the
                    // emission problem shows in the dialog and does not abort printing.
                    null
                }
                // Aviso del resultado de la emisión en el diálogo.
                val emitMessage = when {
                    // The order matters: the null check comes first so that result.ok is only read
                    // on a real response.
                    result == null -> "Venta registrada · Error de conexión al emitir"
                    result.ok -> {
                        // For example, an accepted boleta with trackId 123 shows "Venta registrada
                        // · Boleta emitida · TrackID 123"; a null trackId adds nothing.
                        val tipo = if (emitDocType == "BOLETA") "Boleta" else "Factura"
                        "Venta registrada · $tipo emitida" +
                            result.trackId?.let { " · TrackID $it" }.orEmpty()
                    }
                    else -> "Venta registrada · NO emitida: ${result.message}"
                }
                saleDialogMessage.value = emitMessage
                // The dialog is marked as an error both on a connection failure (null) and on a
                // response the server rejected.
                saleDialogIsError.value = result?.ok != true
                // The response, rejected or not, becomes emitResult; only ok decides what the
                // ticket shows.
                result
            } else null
        } else null

        // emitted is true only when the server accepted the document. It controls the label,
        // folio, system name and timbre on the ticket.
        val emitted = emitResult != null && emitResult.ok
        // Impresión directa del ticket; sin impresora de boletas configurada se omite.
        val printerAddr = PrintJobs.resolveAddress(PrintJobType.BOLETA)
        println("[ReceiptPrint] printerAddr=$printerAddr, emitted=$emitted")
        // With no boleta printer set up, the ticket is not printed, but the cash drawer step below
        // still runs.
        if (printerAddr != null) {
            // tipoDte 33 selects the factura label; any other accepted type prints the boleta
            // label.
            val docLabel = if (!emitted) "DOCUMENTO INTERNO" else if (emitResult?.tipoDte == 33) "FACTURA ELECTRÓNICA" else "BOLETA ELECTRÓNICA"
            // The folio is printed only for an accepted document; otherwise the number field stays
            // empty.
            val folioLabel = if (emitted && emitResult != null)
                emitResult.folio.toString() else ""
            // The issuer RUT is read from any response, including a rejected one.
            val rutEmisorLabel = emitResult?.rutEmisor ?: ""
            val systemLabel = if (emitted) "Sistema de facturacion EJEMPLO" else "Ejemplo POS"
            val cajaName = SessionManager.getCajaName(businessId)
            // With no sales configuration, the ticket footer is empty.
            val receiptFooter = salesCfg?.receiptFooter.orEmpty()

            // A bulk line prints as one unit priced at the whole line total, with the grams shown
            // in the name; for example, qty 250 prints "Name (250g)", quantity 1.0, and unit price
            // equal to the line total.
            val rLines = receiptItems.map { (item, qty) ->
                val unitP = effectiveUnitPrice(item, qty)
                val lt = lineTotalCents(item, qty)
                ReceiptPrinter.ReceiptLine(
                    name = item.name + if (item.isGranel) " (${qty}g)" else "",
                    quantity = if (item.isGranel) 1.0 else qty.toDouble(),
                    unitPriceCents = if (item.isGranel) lt else unitP,
                    totalCents = lt,
                )
            } + receiptProductItems.map { (product, qty) ->
                ReceiptPrinter.ReceiptLine(
                    name = product.name,
                    quantity = qty.toDouble(),
                    unitPriceCents = product.salePriceCents,
                    totalCents = product.salePriceCents * qty,
                )
            } + receiptComboItems.map { (combo, qty) ->
                ReceiptPrinter.ReceiptLine(
                    name = combo.name,
                    quantity = qty.toDouble(),
                    unitPriceCents = combo.priceCents,
                    totalCents = combo.priceCents * qty,
                )
            } + if (receiptAdjustCents != 0L) listOf(
                ReceiptPrinter.ReceiptLine(
                    name = "Ajuste (descuento/redondeo)",
                    quantity = 1.0,
                    unitPriceCents = receiptAdjustCents,
                    totalCents = receiptAdjustCents,
                ),
            ) else emptyList()

            // A null timestamp makes the !! below throw inside the try, which skips printing and
            // the cash drawer and only logs the error.
            val receiptData = ReceiptPrinter.ReceiptData(
                businessName = businessName,
                siteName = "",
                documentType = docLabel,
                customerName = receiptCustomer,
                paymentMethod = receiptPayment,
                salespersonName = receiptSalesperson,
                lines = rLines,
                subtotalCents = receiptNetSubtotal,
                taxCents = receiptTaxCents,
                totalCents = receiptGrossTotal,
                timestamp = receiptTimestamp!!,
                documentNumber = folioLabel,
                cashReceivedCents = receiptCashReceived,
                cashChangeCents = receiptCashChange,
                cajaName = cajaName,
                footerText = receiptFooter,
                taxIncluded = taxInc,
                saleBarcode = saleBarcode,
                companyRut = rutEmisorLabel,
                emissionMode = systemLabel,
                timbre = emitted,
            )
            // Timbre PDF417 rasterizado al ancho de la impresora activa.
            val rasterMaxDots = PrintJobs.timbreWidthDots()
            // An empty PDF417 image prints no timbre.
            val timbreRaster = if (emitted && emitResult.pdf417.isNotBlank())
                // The PDF417 image is turned into a monochrome raster no wider than the active
                // printer's timbre width.
                decodePngToMonoRaster(emitResult.pdf417, rasterMaxDots) else null
            // The print result is only logged; a failed print does not change the dialog.
            val result = PrintJobs.printBoleta(receiptData, saleBarcode, timbreRaster)
            println("[ReceiptPrint] result=$result, timbre=${timbreRaster != null}")
        }
        // The drawer opens even when no ticket was printed, as long as no earlier step threw.
        if (isCashPayment(receiptPayment)) {
            // Pago en efectivo: abrir la gaveta.
            PrintJobs.openCashDrawer()
        }
    }
    // Network/emission/print side-effects must not crash the post-sale flow.
    catch (t: Throwable) {
        // The error is only logged and not rethrown, so the dialog keeps whatever message was set
        // before the failure.
        println("[ReceiptPrint] ERROR: ${t.message}")
    }
}
