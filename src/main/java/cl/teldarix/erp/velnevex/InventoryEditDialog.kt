/*
 * Shows an edit dialog for one inventory item and gathers its editable fields as Compose state
 * seeded from that item. The form fields write straight into those states. The image, stock-adjust
 * and save actions hand the same states to helper functions, which launch work on the dialog's
 * coroutine scope and report back through the error, success and busy-flag states. While the
 * saving or adjusting flag is set, the dialog cannot be closed and the save button ignores clicks.
 * The private helpers below set unit, category and dropdown-expansion states, and formatStockValue
 * prints stock amounts without a trailing ".0".
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Every piece of state is seeded from item. allInventory feeds both the category hint list and the
 * linked-pack picker. onSaved is passed on to the adjust and save helpers rather than called here.
 */
@Composable
fun InventoryEditDialog(
    item: InventoryItemSummary,
    accessToken: String,
    businessId: String,
    apiBaseUrl: String,
    allInventory: List<InventoryItemSummary>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Coroutines launched through this scope belong to the dialog's composition, so Compose
    // cancels them when the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // These states are remembered without a key, so they keep their old values if the same dialog
    // instance is recomposed with a different item. Only the states keyed by item.id reset in that
    // case.
    val nameState = remember { mutableStateOf(item.name) }
    val categoryState = remember { mutableStateOf(item.category) }
    val skuState = remember { mutableStateOf(item.sku) }
    val barcodeState = remember { mutableStateOf(item.barcode) }
    // Cents are divided by 100 to show whole currency units; with integer cents the remainder is
    // dropped, so 1999 becomes "19".
    val priceState = remember { mutableStateOf((item.priceCents / 100).toString()) }
    val costState = remember { mutableStateOf((item.costCents / 100).toString()) }
    // minimumStock is a Double, so toString keeps the decimal: 5.0 shows as "5.0", while the Stock
    // field shows 5 through formatStockValue.
    val minStockState = remember { mutableStateOf(item.minimumStock.toString()) }
    // currentStock: key by item.id so it refreshes when a different item is selected
    val currentStock = remember(item.id) { mutableStateOf(item.stock) }
    // fixedStockState: siempre pre-poblado con el stock real formateado
    val fixedStockState = remember(item.id) { mutableStateOf(formatStockValue(item.stock)) }
    // No text field is bound to the unit. It only reaches save, and the unit helpers below are
    // what change it.
    val unitState = remember { mutableStateOf(item.unit) }
    // UNIT cuando el item no trae tipo de inventario
    val inventoryKindState = remember { mutableStateOf(item.inventoryKind.ifBlank { "UNIT" }) }
    // A blank weight unit falls back to "kg". onKindSelected copies this value into the unit when
    // the kind becomes WEIGHT.
    val weightUnitState = remember { mutableStateOf(item.weightUnit.ifBlank { "kg" }) }
    val isWeighted = remember { mutableStateOf(item.isWeighted) }
    // This is derived from the raw inventoryKind, before the UNIT default is applied: "VOLUME"
    // gives "l" and any other value gives "unidad".
    val contentUnitState = remember { mutableStateOf(if (item.inventoryKind == "VOLUME") "l" else "unidad") }
    val selectedPhotoPathState = remember { mutableStateOf("") }
    val packagesState = remember(item.id) { mutableStateOf(item.packages) }
    // A null link is stored as an empty string so the picker always works with a non-null text
    // value.
    val linkedInventoryItemIdState = remember(item.id) { mutableStateOf(item.linkedInventoryItemId ?: "") }
    val linkedItemQuantityState = remember(item.id) { mutableStateOf(item.linkedItemQuantity.toString()) }
    // isSaving and isAdjusting together gate closing the dialog and the footer save button, so
    // neither can act while a request is running.
    val isSaving = remember { mutableStateOf(false) }
    val adjustUnits = remember { mutableStateOf("") }
    val adjustNote = remember { mutableStateOf("") }
    val isAdjusting = remember { mutableStateOf(false) }
    // Both messages are shown at the bottom of the scrolling form, and either one stays on screen
    // until a helper replaces or clears it.
    val saveError = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    // Seeded from the item and handed to changeInventoryItemImage. Whenever it holds a non-blank
    // path, the image URL below is rebuilt from that path.
    val localImgPath = remember { mutableStateOf<String?>(item.localImagePath) }
    val isPickingPhoto = remember { mutableStateOf(false) }
    val isGeneratingBarcode = remember { mutableStateOf(false) }
    val generatedBarcodesState = remember { mutableStateOf<List<String>>(emptyList()) }
    // img resuelto: si hay path local, arma la URL pública a partir del nombre del archivo
    val img = if (!localImgPath.value.isNullOrBlank()) {
        // A normalized base ending in "/api/v1" loses that suffix, so the public image path hangs
        // off the server root.
        val base = normalizeApiBaseUrl(apiBaseUrl).removeSuffix("/api/v1")
        // Backslashes become slashes before taking the last segment, so both "dir\a.png" and
        // "dir/a.png" give "a.png".
        val fileName = localImgPath.value.orEmpty()
            .trim().replace("\\", "/").substringAfterLast("/")
        // A path that ends in a separator leaves an empty file name, and the result is then ""
        // rather than a URL ending in a slash.
        if (fileName.isNotBlank()) base + "/public/product-image/" + fileName else ""
    } else resolveImageUrl(apiBaseUrl, item.imageUrl)
    // The store is read on every recomposition. It is also a key of the remember below, so the
    // list is rebuilt only when it or allInventory changes.
    val configuredCategories = CategoryStore.inventoryCategories
    // Configured names, minus the "inv-all" entry, are merged with the categories in use, then
    // trimmed, stripped of blanks, deduplicated and sorted. For example [" Bebidas", "Bebidas",
    // ""] becomes ["Bebidas"]. The sort is case-sensitive, so uppercase names come first.
    val knownCategories = remember(allInventory, configuredCategories) {
        (
            configuredCategories
                .filterNot { it.id == "inv-all" }
                .map { it.name } +
            allInventory.map { it.category }
        )
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }
    val categoryExpanded = remember { mutableStateOf(false) }

    // Back presses and outside taps are ignored while a save or adjustment is running, so the
    // dialog stays open until the helper clears its flag.
    Dialog(
        onDismissRequest = { if (!isSaving.value && !isAdjusting.value) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The platform default width is turned off above, so these fractions size the dialog as
        // 95% of the window width and 92% of its height.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.92f),
            shape = RoundedCornerShape(16.dp),
            color = AppColors.surface,
            shadowElevation = 16.dp,
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The 72dp bottom padding comes before verticalScroll, so the scroll viewport
                // stops above the footer that the Box draws over it. The 22dp padding applies to
                // the scrolled content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = 72.dp) // espacio para el footer fijo
                        .verticalScroll(rememberScrollState())
                        .padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Editar producto",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Black,
                            color = AppColors.textPrimary,
                        )
                        Text(
                            text = "SKU ${item.sku}",
                            style = MaterialTheme.typography.bodySmall,
                            color = AppColors.textSecondary,
                        )
                    }
                    // This uses the same busy check as onDismissRequest, so the close icon does
                    // nothing during a save or adjustment.
                    IconButton(onClick = { if (!isSaving.value && !isAdjusting.value) onDismiss() }) {
                        Icon(Icons.Default.Close, null, tint = AppColors.textSecondary, modifier = Modifier.size(20.dp))
                    }
                }

                // The check reads the item as loaded, not packagesState or the edited link, so
                // edits in this dialog don't make the section appear or disappear.
                if (item.packages.isNotEmpty() || item.linkedInventoryItemId != null) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = AppColors.surfaceLow,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(
                                "Vínculo de empaques",
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Black,
                                color = AppColors.textPrimary,
                            )
                            Text(
                                "Crea packs como 6, 12 o 24 y vincúlalos al item base para mostrarlos en POS y precio al vuelo en recepción.",
                                style = MaterialTheme.typography.bodySmall,
                                color = AppColors.textSecondary,
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // img is "" when neither a local path nor a resolvable image URL exists.
                    ProductImagePreview(img, item.name, Modifier.size(96.dp))
                    // changeInventoryItemImage sets isPickingPhoto to true at once, which disables
                    // this button. The button stays disabled until updateInventoryImage sets the
                    // flag back to false.
                    TextButton(enabled = !isPickingPhoto.value, onClick = {
                        changeInventoryItemImage(
                            scope, isPickingPhoto, apiBaseUrl, accessToken, item, businessId, barcodeState, skuState, nameState,
                            categoryState, localImgPath, successMessage, saveError,
                        )
                    }) { Text("Cambiar imagen") }
                }
                // Low stock is judged against the item's original minimum, not the edited field:
                // with a minimum of 5.0, a stock of 5.0 already counts as low.
                StockSummaryRow(currentStock.value <= item.minimumStock, item.unit, currentStock)
                // Each label is paired with its state. The fields accept any text, and the raw
                // strings reach save unchanged.
                listOf(
                    "Nombre" to nameState, "Categoría" to categoryState, "SKU" to skuState, "Código de barras" to barcodeState,
                    "Precio" to priceState, "Costo" to costState, "Stock mínimo" to minStockState, "Stock" to fixedStockState,
                ).forEach { (label, state) ->
                    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
                // The known categories are only listed as a hint; the category itself is still
                // typed into its text field.
                if (knownCategories.isNotEmpty()) Text("Categorías: " + knownCategories.joinToString(", "), color = AppColors.textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(adjustUnits.value, { adjustUnits.value = it }, label = { Text("Ajuste") }, singleLine = true)
                    OutlinedTextField(adjustNote.value, { adjustNote.value = it }, label = { Text("Nota del ajuste") }, singleLine = true)
                    // applyAdjust receives the typed amount and note, both stock states and
                    // onSaved. The button is disabled while isAdjusting is true.
                    TextButton(enabled = !isAdjusting.value, onClick = {
                        applyAdjust(scope, adjustUnits, isAdjusting, saveError, successMessage, apiBaseUrl, accessToken, businessId, item, adjustNote, onSaved, currentStock, fixedStockState)
                    }) { Text("Ajustar stock") }
                }
                // Package edits stay in packagesState until save reads it.
                PackagePresentationsSection(packagesState.value, { packagesState.value = it })
                // The current item's id is passed along with the full inventory, and both the
                // selected id and the quantity are kept as strings.
                LinkedPackSection(
                    allInventory, item.id, linkedInventoryItemIdState.value, { linkedInventoryItemIdState.value = it },
                    linkedItemQuantityState.value, { linkedItemQuantityState.value = it },
                )
                saveError.value?.let { Text(it, color = AppColors.danger) }
                successMessage.value?.let { Text(it, color = AppColors.success) }
            }

            // ── Footer fijo ──────────────────────────────────────────────────
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                color = AppColors.surface,
                shadowElevation = 8.dp,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = AppColors.primaryContainer,
                        shadowElevation = 2.dp,
                    ) {
                        // Clicks are ignored while either flag is set. save also receives the
                        // pending adjustment text and note along with every field state.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clickable(enabled = !isSaving.value && !isAdjusting.value) {
                                    save(
                                        scope, adjustUnits, fixedStockState, currentStock, saveError, isSaving, successMessage, nameState,
                                        categoryState, skuState, barcodeState, priceState, costState, minStockState, unitState,
                                        inventoryKindState, isWeighted, weightUnitState, linkedInventoryItemIdState,
                                        linkedItemQuantityState, apiBaseUrl, accessToken, businessId, item, packagesState, onSaved, adjustNote,
                                    )
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The spinner and the "Guardando..." label follow isSaving alone, so
                            // they show only during a save, not during a stock adjustment.
                            if (isSaving.value) {
                                CircularProgressIndicator(strokeWidth = 2.dp, color = AppColors.onPrimary, modifier = Modifier.size(16.dp))
                            } else {
                                Icon(Icons.Outlined.Save, null, tint = AppColors.onPrimary, modifier = Modifier.size(16.dp))
                            }
                            Text(
                                if (isSaving.value) "Guardando..." else "Guardar cambios",
                                color = AppColors.onPrimary, fontWeight = FontWeight.ExtraBold,
                            )
                        }
                    }
                }
            }
        }
        }
    }
}

/**
 * This uses the same busy condition as the dialog's own dismiss handlers: onDismiss runs only when
 * both flags are false.
 */
private fun dismissIfIdle(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    adjSaving: MutableState<Boolean>
) {
    if (!saving.value && !adjSaving.value) {
        onDismiss()
    }
}

/** Inicia la carga solo si no hay otra en curso y la imagen actual está vacía. */
private fun maybeSaveWithImage(
    img: String,
    scope: kotlinx.coroutines.CoroutineScope,
    imageUploading: MutableState<Boolean>,
    apiBaseUrl: String,
    accessToken: String,
    item: InventoryItemSummary,
    businessId: String,
    bc: MutableState<String>,
    sku: MutableState<String>,
    name: MutableState<String>,
    cat: MutableState<String>,
    localImgPath: MutableState<String?>,
    successMsg: MutableState<String?>,
    errorMsg: MutableState<String?>
) {
    // The flag is set before launching, so a second call made before the coroutine starts sees it
    // and returns. saveInventoryImage receives the flag to clear.
    if (!imageUploading.value && img.isBlank()) {
        imageUploading.value = true
        scope.launch {
            saveInventoryImage(
                apiBaseUrl = apiBaseUrl,
                accessToken = accessToken,
                item = item,
                businessId = businessId,
                bc = bc,
                sku = sku,
                name = name,
                cat = cat,
                imageUploading = imageUploading,
                localImgPath = localImgPath,
                successMsg = successMsg,
                errorMsg = errorMsg
            )
        }
    }
}

/**
 * Unlike maybeSaveWithImage, this checks neither the flag nor the current image. The caller's
 * enabled state is the only guard against overlapping uploads.
 */
private fun changeInventoryItemImage(
    scope: kotlinx.coroutines.CoroutineScope,
    imageUploading: MutableState<Boolean>,
    apiBaseUrl: String,
    accessToken: String,
    item: InventoryItemSummary,
    businessId: String,
    bc: MutableState<String>,
    sku: MutableState<String>,
    name: MutableState<String>,
    cat: MutableState<String>,
    localImgPath: MutableState<String?>,
    successMsg: MutableState<String?>,
    errorMsg: MutableState<String?>
) {
    imageUploading.value = true
    scope.launch {
        updateInventoryImage(
            apiBaseUrl = apiBaseUrl,
            accessToken = accessToken,
            item = item,
            businessId = businessId,
            bc = bc,
            sku = sku,
            name = name,
            cat = cat,
            imageUploading = imageUploading,
            localImgPath = localImgPath,
            successMsg = successMsg,
            errorMsg = errorMsg
        )
    }
}

/**
 * Picking a category also collapses the dropdown, so one tap both selects and closes it.
 */
private fun selectCategory(
    c: String,
    cat: MutableState<String>,
    catExpanded: MutableState<Boolean>
) {
    cat.value = c
    catExpanded.value = false
}

/**
 * Shows the current stock with its unit, colored red when low and green otherwise.
 */
@Composable
private fun StockSummary(item: InventoryItemSummary, currentStock: MutableState<Double>) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Stock actual", fontSize = 11.sp, color = AppColors.textSecondary)
        Spacer(Modifier.height(2.dp))
        // The threshold is never below 1.0. With a minimum of 0, a stock of 1 still shows red and
        // a stock of 2 shows green.
        val lowStock = currentStock.value <= maxOf(item.minimumStock, 1.0)
        Text(
            "${formatStockValue(currentStock.value)} ${item.unit.ifBlank { "ud" }}",
            fontSize = 16.sp,
            color = if (lowStock) Color(0xFFC62828) else Color(0xFF287A4A),
            fontWeight = FontWeight.Bold
        )
    }
}

/** Ajusta la unidad por defecto según el tipo de inventario elegido. */
private fun onKindSelected(
    kind: String,
    inventoryKind: MutableState<String>,
    unit: MutableState<String>,
    isWeighted: MutableState<Boolean>,
    weightUnit: MutableState<String>
) {
    // The kind is stored first. A kind other than the three listed changes nothing else, leaving
    // the unit and weighted flag as they were.
    inventoryKind.value = kind
    when (kind) {
        "VOLUME" -> { unit.value = "l"; isWeighted.value = false }
        "WEIGHT" -> { unit.value = weightUnit.value; isWeighted.value = true }
        "UNIT" -> { unit.value = "unidad"; isWeighted.value = false }
    }
}

/**
 * Reads whether the weight-unit dropdown is open.
 */
private fun isWeightUnitExpanded(weightUnitExpanded: MutableState<Boolean>): Boolean = weightUnitExpanded.value

private fun setWeightUnitExpanded(weightUnitExpanded: MutableState<Boolean>, value: Boolean) {
    weightUnitExpanded.value = value
}

private fun onWeightUnitPicked(
    v: String,
    weightUnit: MutableState<String>,
    unit: MutableState<String>,
    weightUnitExpanded: MutableState<Boolean>
) {
    // The shown unit follows the picked weight unit, and the dropdown closes afterwards.
    weightUnit.value = v
    unit.value = v
    setWeightUnitExpanded(weightUnitExpanded, false)
}

/**
 * Reads whether the content-unit dropdown is open.
 */
private fun isContentUnitExpanded(contentUnitExpanded: MutableState<Boolean>): Boolean = contentUnitExpanded.value

private fun setContentUnitExpanded(contentUnitExpanded: MutableState<Boolean>, value: Boolean) {
    contentUnitExpanded.value = value
}

private fun onContentUnitPicked(
    v: String,
    contentUnit: MutableState<String>,
    unit: MutableState<String>,
    contentUnitExpanded: MutableState<Boolean>
) {
    // Picking a content unit also overwrites the general unit, just as a weight-unit pick does.
    contentUnit.value = v
    unit.value = v
    setContentUnitExpanded(contentUnitExpanded, false)
}

/**
 * Reads whether the generic unit dropdown is open.
 */
private fun isUnitExpanded(unitExpanded: MutableState<Boolean>): Boolean = unitExpanded.value

private fun setUnitExpanded(unitExpanded: MutableState<Boolean>, value: Boolean) {
    unitExpanded.value = value
}

private fun onUnitPicked(
    u: String,
    unit: MutableState<String>,
    unitExpanded: MutableState<Boolean>
) {
    // The generic unit pick sets only the unit, leaving the kind and weighted flag unchanged.
    unit.value = u
    setUnitExpanded(unitExpanded, false)
}

/** A stock amount without a decimal part when it is whole: 3.0 shows as 3. */
internal fun formatStockValue(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
