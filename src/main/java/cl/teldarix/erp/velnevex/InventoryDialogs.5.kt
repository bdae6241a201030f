package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Closes the dialog only when no save is in progress.
 */
private fun dismissIfNotSaving(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
) {
    // Dismissal requests are dropped while a save is running.
    if (!saving.value) onDismiss()
}

// Starts the image upload only when no other pick is in progress.
private fun pickImageIfIdle(
    scope: CoroutineScope,
    imagePicking: MutableState<Boolean>,
    imageData: MutableState<String>,
    imageUrl: MutableState<String>,
    localImagePath: MutableState<String?>,
    saveErr: MutableState<String?>,
) {
    if (imagePicking.value) return
    // The flag is raised before launching, so a second tap while the upload runs returns at the
    // check above. The block receives imagePicking so it can manage the flag.
    imagePicking.value = true
    scope.launch {
        // The picked photo is kept as a data URI and uploaded when the product is saved.
        runCatching { pickProductImageAsBase64() }
            .onSuccess { picked -> if (picked != null) { imageData.value = picked; imageUrl.value = "" } }
            .onFailure { saveErr.value = it.message ?: "No se pudo leer la imagen." }
        imagePicking.value = false
    }
}

/**
 * Applies the chosen category and collapses its menu in one step.
 */
private fun selectCategory(
    category: String,
    cat: MutableState<String>,
    catExpanded: MutableState<Boolean>,
) {
    cat.value = category
    catExpanded.value = false
}

// Stores the chosen inventory kind and applies its default unit settings.
internal fun selectInventoryKind(
    kind: String,
    inventoryKind: MutableState<String>,
    unit: MutableState<String>,
    contentUnit: MutableState<String>,
    contentPerUnit: MutableState<String>,
    allowsLooseFraction: MutableState<Boolean>,
    isWeighted: MutableState<Boolean>,
    weightUnit: MutableState<String>,
) {
    inventoryKind.value = kind
    // Any other kind string only updates inventoryKind and leaves the unit fields as they were.
    // VOLUME and UNIT do not touch weightUnit, so it keeps its last value.
    when (kind) {
        "VOLUME" -> {
            unit.value = "botella"
            contentUnit.value = "ml"
            contentPerUnit.value = "1000"
            isWeighted.value = false
            allowsLooseFraction.value = true
        }

        "WEIGHT" -> {
            unit.value = "kg"
            weightUnit.value = "kg"
            contentUnit.value = "kg"
            contentPerUnit.value = "1"
            isWeighted.value = true
            allowsLooseFraction.value = true
        }

        "UNIT" -> {
            unit.value = "unidad"
            contentUnit.value = "unidad"
            // UNIT items store "0" as content per unit, unlike VOLUME ("1000" ml) and WEIGHT ("1"
            // kg).
            contentPerUnit.value = "0"
            allowsLooseFraction.value = false
            isWeighted.value = false
        }
    }
}

private fun isContentUnitExpanded(contentUnitExpanded: MutableState<Boolean>): Boolean =
    contentUnitExpanded.value

private fun setContentUnitExpanded(
    contentUnitExpanded: MutableState<Boolean>,
    value: Boolean,
) {
    contentUnitExpanded.value = value
}

// For weighted items the content unit also becomes the weight unit.
private fun selectContentUnit(
    value: String,
    contentUnit: MutableState<String>,
    inventoryKind: MutableState<String>,
    weightUnit: MutableState<String>,
    contentUnitExpanded: MutableState<Boolean>,
) {
    contentUnit.value = value
    // Reads the stored kind, so weightUnit follows the content unit only while WEIGHT is selected.
    if (inventoryKind.value == "WEIGHT") {
        weightUnit.value = value
    }
    setContentUnitExpanded(contentUnitExpanded, false)
}

// Requires a name of at least two characters before saving.
internal fun saveProduct(
    scope: CoroutineScope,
    name: MutableState<String>,
    saving: MutableState<Boolean>,
    saveErr: MutableState<String?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onSaved: (InventoryItemSummary) -> Unit,
    createdItem: MutableState<InventoryItemSummary?>,
    imageData: MutableState<String>,
    imageUrl: MutableState<String>,
    bc: MutableState<String>,
    brand: MutableState<String>,
    cat: MutableState<String>,
    subcategory: MutableState<String>,
    description: MutableState<String>,
    sku: MutableState<String>,
    price: MutableState<String>,
    cost: MutableState<String>,
    wholesalePrice: MutableState<String>,
    wholesaleMinQty: MutableState<String>,
    stk: MutableState<String>,
    minStk: MutableState<String>,
    unit: MutableState<String>,
    inventoryKind: MutableState<String>,
    contentUnit: MutableState<String>,
    contentPerUnit: MutableState<String>,
    unitsPerPack: MutableState<String>,
    packsPerCase: MutableState<String>,
    allowsLooseFraction: MutableState<Boolean>,
    isWeighted: MutableState<Boolean>,
    weightUnit: MutableState<String>,
    packages: MutableState<List<PackagePresentation>>,
    linkedInventoryItemId: MutableState<String>,
    linkedItemQuantity: MutableState<String>,
) {
    // A name shorter than two characters returns silently. No error is set and saving stays false.
    if (name.value.length < 2) return
    // Saving is raised before the coroutine starts, so dismissIfNotSaving ignores closing the
    // dialog while the request is in flight.
    saving.value = true
    // Clears the previous attempt's error so it does not show alongside a new result.
    saveErr.value = null
    scope.launch {
            saveNewProduct(
                apiBaseUrl = apiBaseUrl,
                accessToken = accessToken,
                businessId = businessId,
                onSaved = onSaved,
                createdItem = createdItem,
                imageData = imageData,
                imageUrl = imageUrl,
                bc = bc,
                name = name,
                brand = brand,
                cat = cat,
                subcategory = subcategory,
                description = description,
                sku = sku,
                price = price,
                cost = cost,
                wholesalePrice = wholesalePrice,
                wholesaleMinQty = wholesaleMinQty,
                stk = stk,
                minStk = minStk,
                unit = unit,
                inventoryKind = inventoryKind,
                contentUnit = contentUnit,
                contentPerUnit = contentPerUnit,
                unitsPerPack = unitsPerPack,
                packsPerCase = packsPerCase,
                allowsLooseFraction = allowsLooseFraction,
                isWeighted = isWeighted,
                weightUnit = weightUnit,
                packages = packages,
                linkedInventoryItemId = linkedInventoryItemId,
                linkedItemQuantity = linkedItemQuantity,
                saving = saving,
                saveErr = saveErr,
            )
    }
}

/** Nuevo producto de inventario: código (generado o buscado), datos, tipo, categoría, imagen y presentaciones. */
@Composable
fun NewProductDialog(apiBaseUrl: String, accessToken: String, businessId: String, onDismiss: () -> Unit, onSaved: (InventoryItemSummary) -> Unit) {
    val scope = rememberCoroutineScope()
    fun text(initial: String = "") = mutableStateOf(initial)
    val name = remember { text() }; val bc = remember { text() }; val brand = remember { text() }; val cat = remember { text() }
    val subcategory = remember { text() }; val description = remember { text() }; val sku = remember { text() }
    val price = remember { text() }; val cost = remember { text() }; val wholesalePrice = remember { text() }
    val wholesaleMinQty = remember { text() }; val stk = remember { text() }; val minStk = remember { text() }
    val unit = remember { text("unidad") }; val inventoryKind = remember { text("UNIT") }; val contentUnit = remember { text("unidad") }
    val contentPerUnit = remember { text("0") }; val unitsPerPack = remember { text("1") }; val packsPerCase = remember { text("1") }
    val weightUnit = remember { text("kg") }; val linkedInventoryItemId = remember { text() }; val linkedItemQuantity = remember { text("1") }
    val imageData = remember { text() }; val imageUrl = remember { text() }
    val allowsLooseFraction = remember { mutableStateOf(false) }; val isWeighted = remember { mutableStateOf(false) }
    val packages = remember { mutableStateOf(listOf<PackagePresentation>()) }
    val createdItem = remember { mutableStateOf<InventoryItemSummary?>(null) }
    val saving = remember { mutableStateOf(false) }; val saveErr = remember { mutableStateOf<String?>(null) }
    val lookupErr = remember { mutableStateOf<String?>(null) }; val lookupLoading = remember { mutableStateOf(false) }
    val barcodeGenerating = remember { mutableStateOf(false) }; val generatedBarcodes = remember { mutableStateOf(listOf<String>()) }
    val localImagePath = remember { mutableStateOf<String?>(null) }; val imagePicking = remember { mutableStateOf(false) }
    val catExpanded = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { dismissIfNotSaving(onDismiss, saving) },
        title = { Text("Nuevo producto", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(bc.value, { bc.value = it }, label = { Text("Código de barras") }, singleLine = true)
                    TextButton(onClick = {
                        newProductDialogGenerateBarcode(scope, barcodeGenerating, lookupErr, apiBaseUrl, accessToken, businessId, bc, generatedBarcodes)
                    }) { Text("Generar código") }
                    TextButton(onClick = {
                        newProductDialogLookup(scope, bc, lookupLoading, lookupErr, apiBaseUrl, accessToken, businessId, name, brand, cat, imageUrl, localImagePath)
                    }) { Text("Buscar") }
                }
                lookupErr.value?.let { Text(it, color = AppColors.danger) }
                listOf("Nombre" to name, "Marca" to brand, "Categoría" to cat, "SKU" to sku, "Precio" to price, "Costo" to cost, "Stock" to stk, "Stock mínimo" to minStk)
                    .forEach { (label, state) -> OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true) }
                Row { CategoryStore.inventoryCategories.forEach { c -> TextButton(onClick = { selectCategory(c.name, cat, catExpanded) }) { Text(c.name) } } }
                Row {
                    listOf("UNIT" to "Unidad", "VOLUME" to "Volumen", "WEIGHT" to "Peso").forEach { (kind, label) ->
                        TextButton(onClick = { selectInventoryKind(kind, inventoryKind, unit, contentUnit, contentPerUnit, allowsLooseFraction, isWeighted, weightUnit) }) {
                            Text(if (inventoryKind.value == kind) "[$label]" else label)
                        }
                    }
                }
                TextButton(onClick = { pickImageIfIdle(scope, imagePicking, imageData, imageUrl, localImagePath, saveErr) }) { Text("Imagen") }
                PackagePresentationsSection(packages.value, { packages.value = it })
                saveErr.value?.let { Text(it, color = AppColors.danger) }
            }
        },
        confirmButton = {
            Button(enabled = !saving.value, onClick = {
                saveProduct(
                    scope, name, saving, saveErr, apiBaseUrl, accessToken, businessId, onSaved, createdItem, imageData, imageUrl, bc, brand, cat,
                    subcategory, description, sku, price, cost, wholesalePrice, wholesaleMinQty, stk, minStk, unit, inventoryKind, contentUnit,
                    contentPerUnit, unitsPerPack, packsPerCase, allowsLooseFraction, isWeighted, weightUnit, packages, linkedInventoryItemId, linkedItemQuantity,
                )
            }) { Text(if (saving.value) "Guardando..." else "Crear producto") }
        },
        dismissButton = { TextButton(onClick = { dismissIfNotSaving(onDismiss, saving) }) { Text("Cancelar") } },
    )
}
