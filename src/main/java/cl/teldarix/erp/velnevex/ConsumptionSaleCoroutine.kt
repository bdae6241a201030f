/*
 * Records an internal-consumption sale and drives the sale dialog through its success or error
 * states. The customer label comes from the selected consumption type or colacion, and the cart
 * lines go to ErpApi.createSale. On success it shows a confirmation, tries to print a receipt from
 * a snapshot of the cart, waits, then clears the cart, the note and the loading flag before
 * calling onSaleComplete. On failure the cart stays as it is and only the dialog and loading state
 * change.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Performs the consumption sale: creates the sale via the API, updates dialog
 * state, optionally prints the receipt, then clears the order and notifies the host.
 */
internal suspend fun consumptionSale(
    consumptionTypes: List<Triple<String, String, ImageVector>>,
    consumptionTypeState: MutableState<String>,
    selectedColacionState: MutableState<ColacionSummary?>,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    currentSalespersonName: String,
    selectedItemsState: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    onSaleComplete: () -> Unit,
    saleDialogMessageState: MutableState<String>,
    saleDialogIsErrorState: MutableState<Boolean>,
    saleDialogVisibleState: MutableState<Boolean>,
    businessName: String,
    total: Long,
    noteTextState: MutableState<String>,
    saleLoadingState: MutableState<Boolean>
) {
    // Colacion labelling applies only when the type is COLACION_PERSONAL and a colacion is also
    // selected; otherwise the type's display label (second element) is used, falling back to
    // "Consumo interno" when the type is not in consumptionTypes.
    val isColacionMode = consumptionTypeState.value == "COLACION_PERSONAL"
    val selectedColacion = selectedColacionState.value
    val effectiveCustomerName = if (isColacionMode && selectedColacion != null) {
        "Colacion: ${selectedColacion.name}"
    } else {
        consumptionTypes.find { it.first == consumptionTypeState.value }?.second
            ?: "Consumo interno"
    }

    // Any exception from building the lines or from createSale lands in onFailure below; onSuccess
    // and onFailure are inline, so they can call delay.
    runCatching {
        val items = selectedItemsState.value
        val saleItems = items.map { (item, qty) -> inventorySaleLineMap(item, qty) }
        // A business with emission tier "none" gets an INTERNO document; any other tier, including
        // an unset one, gets BOLETA.
        val documentType = if (bootstrap.overview.emissionTier != "none") "BOLETA" else "INTERNO"
        val accessToken = bootstrap.login.accessToken
        // A null businessId is sent as an empty string, and payment method is always empty for
        // consumption.
        ErpApi.createSale(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId ?: "",
            documentType = documentType,
            customerName = effectiveCustomerName,
            paymentMethod = "",
            saleCategory = "CONSUMO_INTERNO",
            salespersonName = currentSalespersonName,
            lines = saleItems
        )
    }.onSuccess {
        // ── Show success dialog ──
        saleDialogMessageState.value = "Consumo registrado correctamente"
        saleDialogIsErrorState.value = false
        saleDialogVisibleState.value = true

        // ── Print receipt ──
        val printedItems = selectedItemsState.value.toList() // snapshot before clearing
        // The receipt timestamp uses the device locale, e.g. "05/03/2024 14:07".
        val nowStr = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
        val consumptionLabel = consumptionTypes.find { it.first == consumptionTypeState.value }?.second ?: ""
        // Printing has its own runCatching, so a print exception is only logged and never turns
        // the recorded sale into a failure.
        runCatching {
            val printerAddr = PrintJobs.resolveAddress(PrintJobType.BOLETA)
            // With no printer resolved for boletas, printing is skipped silently.
            if (printerAddr != null) {
                val colacionInfo = "CONSUMO - $consumptionLabel"
                val cajaName = SessionManager.getCajaName(businessId)
                val footer = bootstrap.overview.salesConfig?.receiptFooter ?: ""
                val taxInc = bootstrap.overview.salesConfig?.taxIncluded ?: true
                val receiptData = ReceiptPrinter.ReceiptData(
                    businessName = businessName,
                    siteName = "",
                    documentType = "",
                    paymentMethod = colacionInfo,
                    customerName = "Consumo interno",
                    salespersonName = currentSalespersonName,
                    lines = printedItems.map { (item, qty) ->
                        val unitPrice = effectiveUnitPrice(item, qty)
                        // For granel items qty is grams, so the line shows as one unit priced at
                        // the line total; qty 250 gives "Name (250g)", quantity 1.0, unit price
                        // equal to the total.
                        val lineTotal = lineTotalCents(item, qty)
                        ReceiptPrinter.ReceiptLine(
                            name = item.name + if (item.isGranel) " (${qty}g)" else "",
                            quantity = if (item.isGranel) 1.0 else qty.toDouble(),
                            unitPriceCents = if (item.isGranel) lineTotal else unitPrice,
                            totalCents = lineTotal
                        )
                    },
                    subtotalCents = total,
                    taxCents = 0L,
                    totalCents = total,
                    timestamp = nowStr,
                    cajaName = cajaName,
                    footerText = footer,
                    taxIncluded = taxInc
                )
                // A false result shows an error dialog for 2 s; the wait below then adds another 2
                // s before cleanup.
                val printOk = PrintJobs.printBoleta(receiptData)
                if (!printOk) {
                    saleDialogMessageState.value = "Consumo exitoso, pero fallo la impresion"
                    saleDialogIsErrorState.value = true
                    saleDialogVisibleState.value = true
                    delay(2_000)
                    saleDialogVisibleState.value = false
                }
            }
        }.exceptionOrNull()?.let { e ->
            println("[ReceiptPrint] Consumo print failed: ${e.message}")
        }
        // This keeps the success dialog on screen for about 2 s before the form is reset.
        delay(2_000)

        saleDialogVisibleState.value = false
        // This runs only after printing, which read its own copy of the items.
        selectedItemsState.value = emptyList()
        noteTextState.value = ""
        saleLoadingState.value = false
        onSaleComplete()
    }.onFailure { e ->
        saleDialogMessageState.value = e.message ?: "Error al registrar consumo"
        saleDialogIsErrorState.value = true
        saleDialogVisibleState.value = true
        delay(2_000)
        saleDialogVisibleState.value = false
        saleLoadingState.value = false
    }
}
