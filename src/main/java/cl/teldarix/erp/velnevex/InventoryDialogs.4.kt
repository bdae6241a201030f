package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Barcode generation and product lookup routines for the new-product dialog, plus its dismiss guard.

private fun newProductDialogGenerateBarcode(
    scope: CoroutineScope,
    barcodeGenerating: MutableState<Boolean>,
    lookupErr: MutableState<String?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    bc: MutableState<String>,
    generatedBarcodes: MutableState<List<String>>,
) {
    // A tap while a request is in flight is ignored, so only one generation runs at a time.
    if (readBarcodeGenerating(barcodeGenerating)) return
    writeBarcodeGenerating(barcodeGenerating, true)
    writeLookupErr(lookupErr, null)
    scope.launch {
        try {
            // The current code and earlier generated ones go to the server, with blanks dropped,
            // so it can avoid returning any of them.
            val code = ErpApi.generateInventoryBarcode(
                apiBaseUrl,
                accessToken,
                businessId,
                barcodes = (listOf(readBc(bc).trim()) + readGeneratedBarcodes(generatedBarcodes))
                    .filter { it.isNotBlank() },
            )
            if (code.isNotBlank()) {
                writeBc(bc, code)
                // Only the 20 most recent generated codes are kept; a 21st drops the oldest.
                writeGeneratedBarcodes(generatedBarcodes, (readGeneratedBarcodes(generatedBarcodes) + code).takeLast(20))
            } else writeLookupErr(lookupErr, "No se pudo generar el código.")
        } catch (e: Exception) {
            writeLookupErr(lookupErr, e.message ?: "No se pudo generar el código.")
        } finally {
            // This runs on success, failure or cancellation, so the flag never stays set.
            writeBarcodeGenerating(barcodeGenerating, false)
        }
    }
}

private fun newProductDialogLookup(
    scope: CoroutineScope,
    bc: MutableState<String>,
    lookupLoading: MutableState<Boolean>,
    lookupErr: MutableState<String?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    name: MutableState<String>,
    brand: MutableState<String>,
    cat: MutableState<String>,
    imageUrl: MutableState<String?>,
    localImagePath: MutableState<String?>,
) {
    // A blank code returns without touching the loading or error state.
    if (readBc(bc).isBlank()) return
    val code = readBc(bc).trim()
    writeLookupLoading(lookupLoading, true)
    writeLookupErr(lookupErr, null)
    scope.launch {
        runCatching { ErpApi.lookupBarcode(apiBaseUrl, accessToken, businessId, code) }
            .onSuccess { erpResult ->
                if (erpResult != null) {
                    // Blank ERP fields keep what the user already typed, but both image fields are
                    // replaced as returned.
                    writeName(name, erpResult.name.ifBlank { readName(name) })
                    writeBrand(brand, erpResult.brand.ifBlank { readBrand(brand) })
                    writeCat(cat, erpResult.category.ifBlank { readCat(cat) })
                    writeImageUrl(imageUrl, erpResult.imageUrl)
                    writeLocalImagePath(localImagePath, erpResult.localImagePath)
                } else {
                    // Not in the ERP catalogue: fall back to Open Food Facts
                    runCatching { ErpApi.lookupOpenFoodFactsDirect(code) }
                        .onSuccess { off ->
                            if (off != null && off.name.isNotBlank()) {
                                // The category and image are applied only when a name came back,
                                // and the category may be blank.
                                writeName(name, off.name)
                                writeCat(cat, off.category)
                                writeImageUrl(imageUrl, off.imageUrl ?: "")
                            } else {
                                writeLookupErr(
                                    lookupErr,
                                    "No se encontró información para este código. Completa los datos manualmente.",
                                )
                            }
                        }
                        .onFailure { e ->
                            writeLookupErr(lookupErr, e.message ?: "No se pudo consultar el catálogo externo.")
                        }
                }
                // This runs only after the fallback finishes, because the fallback's errors are
                // caught inside this block.
                writeLookupLoading(lookupLoading, false)
            }
            .onFailure { e ->
                writeLookupLoading(lookupLoading, false)
                writeLookupErr(lookupErr, e.message ?: "No se pudo buscar el producto.")
            }
    }
}

private fun newProductDialogDismiss(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    // Closing is ignored while a save is in progress.
    if (!readSaving(saving)) onDismiss()
}
