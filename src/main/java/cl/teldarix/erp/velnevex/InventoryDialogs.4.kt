package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Barcode generation and product lookup routines for the new-product dialog, plus its dismiss guard.

internal fun newProductDialogGenerateBarcode(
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
    if (barcodeGenerating.value) return
    barcodeGenerating.value = true
    lookupErr.value = null
    scope.launch {
        try {
            // The current code and earlier generated ones go to the server, with blanks dropped,
            // so it can avoid returning any of them.
            val code = ErpApi.generateInventoryBarcode(
                apiBaseUrl,
                accessToken,
                businessId,
                barcodes = (listOf(bc.value.trim()) + generatedBarcodes.value)
                    .filter { it.isNotBlank() },
            )
            if (code.isNotBlank()) {
                bc.value = code
                // Only the 20 most recent generated codes are kept; a 21st drops the oldest.
                generatedBarcodes.value = (generatedBarcodes.value + code).takeLast(20)
            } else lookupErr.value = "No se pudo generar el código."
        } catch (e: Exception) {
            lookupErr.value = e.message ?: "No se pudo generar el código."
        } finally {
            // This runs on success, failure or cancellation, so the flag never stays set.
            barcodeGenerating.value = false
        }
    }
}

internal fun newProductDialogLookup(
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
    imageUrl: MutableState<String>,
    localImagePath: MutableState<String?>,
) {
    // A blank code returns without touching the loading or error state.
    if (bc.value.isBlank()) return
    val code = bc.value.trim()
    lookupLoading.value = true
    lookupErr.value = null
    scope.launch {
        runCatching { ErpApi.lookupBarcode(apiBaseUrl, accessToken, businessId, code) }
            .onSuccess { erpResult ->
                if (erpResult != null) {
                    // Blank ERP fields keep what the user already typed, but both image fields are
                    // replaced as returned.
                    name.value = erpResult.name.ifBlank { name.value }
                    brand.value = erpResult.brand.ifBlank { brand.value }
                    cat.value = erpResult.category.ifBlank { cat.value }
                    imageUrl.value = erpResult.imageUrl
                    localImagePath.value = erpResult.localImagePath
                } else {
                    // Not in the ERP catalogue: fall back to Open Food Facts
                    runCatching { ErpApi.lookupOpenFoodFactsDirect(code) }
                        .onSuccess { off ->
                            if (off != null && off.name.isNotBlank()) {
                                // The category and image are applied only when a name came back,
                                // and the category may be blank.
                                name.value = off.name
                                cat.value = off.category
                                imageUrl.value = off.imageUrl ?: ""
                            } else {
                                lookupErr.value = "No se encontró información para este código. Completa los datos manualmente."
                            }
                        }
                        .onFailure { e ->
                            lookupErr.value = e.message ?: "No se pudo consultar el catálogo externo."
                        }
                }
                // This runs only after the fallback finishes, because the fallback's errors are
                // caught inside this block.
                lookupLoading.value = false
            }
            .onFailure { e ->
                lookupLoading.value = false
                lookupErr.value = e.message ?: "No se pudo buscar el producto."
            }
    }
}

private fun newProductDialogDismiss(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    // Closing is ignored while a save is in progress.
    if (!saving.value) onDismiss()
}
