package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closes the dialog only when no save is in progress.
 */
private fun dismissIfNotSaving(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
) {
    // Dismissal requests are dropped while a save is running.
    if (!isSaving(saving)) onDismiss()
}

// Starts the image upload only when no other pick is in progress.
private fun pickImageIfIdle(
    scope: CoroutineScope,
    imagePicking: MutableState<Boolean>,
    imageData: MutableState<Any?>,
    imageUrl: MutableState<String?>,
    localImagePath: MutableState<String?>,
    saveErr: MutableState<String?>,
) {
    if (isImagePicking(imagePicking)) return
    // The flag is raised before launching, so a second tap while the upload runs returns at the
    // check above. The block receives imagePicking so it can manage the flag.
    setImagePicking(imagePicking, true)
    scope.launch(
        block =
            uploadImageBlock(
                imageData = imageData,
                imageUrl = imageUrl,
                localImagePath = localImagePath,
                saveErr = saveErr,
                imagePicking = imagePicking,
            ),
    )
}

/**
 * Applies the chosen category and collapses its menu in one step.
 */
private fun selectCategory(
    category: String,
    cat: MutableState<String>,
    catExpanded: MutableState<Boolean>,
) {
    setCategory(cat, category)
    setCatExpanded(catExpanded, false)
}

// Stores the chosen inventory kind and applies its default unit settings.
private fun selectInventoryKind(
    kind: String,
    inventoryKind: MutableState<String>,
    unit: MutableState<String>,
    contentUnit: MutableState<String>,
    contentPerUnit: MutableState<String>,
    allowsLooseFraction: MutableState<Boolean>,
    isWeighted: MutableState<Boolean>,
    weightUnit: MutableState<String>,
) {
    setInventoryKind(inventoryKind, kind)
    // Any other kind string only updates inventoryKind and leaves the unit fields as they were.
    // VOLUME and UNIT do not touch weightUnit, so it keeps its last value.
    when (kind) {
        "VOLUME" -> {
            setUnit(unit, "botella")
            setContentUnit(contentUnit, "ml")
            setContentPerUnit(contentPerUnit, "1000")
            setIsWeighted(isWeighted, false)
            setAllowsLooseFraction(allowsLooseFraction, true)
        }

        "WEIGHT" -> {
            setUnit(unit, "kg")
            setWeightUnit(weightUnit, "kg")
            setContentUnit(contentUnit, "kg")
            setContentPerUnit(contentPerUnit, "1")
            setIsWeighted(isWeighted, true)
            setAllowsLooseFraction(allowsLooseFraction, true)
        }

        "UNIT" -> {
            setUnit(unit, "unidad")
            setContentUnit(contentUnit, "unidad")
            // UNIT items store "0" as content per unit, unlike VOLUME ("1000" ml) and WEIGHT ("1"
            // kg).
            setContentPerUnit(contentPerUnit, "0")
            setAllowsLooseFraction(allowsLooseFraction, false)
            setIsWeighted(isWeighted, false)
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
    setContentUnit(contentUnit, value)
    // Reads the stored kind, so weightUnit follows the content unit only while WEIGHT is selected.
    if (readInventoryKind(inventoryKind) == "WEIGHT") {
        setWeightUnit(weightUnit, value)
    }
    setContentUnitExpanded(contentUnitExpanded, false)
}

// Requires a name of at least two characters before saving.
private fun saveProduct(
    scope: CoroutineScope,
    name: MutableState<String>,
    saving: MutableState<Boolean>,
    saveErr: MutableState<String?>,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onSaved: ((InventoryItem) -> Unit)?,
    createdItem: MutableState<InventoryItem?>,
    imageData: MutableState<Any?>,
    imageUrl: MutableState<String?>,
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
    packages: MutableState<List<InventoryPackageOption>>,
    linkedInventoryItemId: MutableState<String?>,
    linkedItemQuantity: MutableState<String>,
) {
    // A name shorter than two characters returns silently. No error is set and saving stays false.
    if (readName(name).length < 2) return
    // Saving is raised before the coroutine starts, so dismissIfNotSaving ignores closing the
    // dialog while the request is in flight.
    setSaving(saving, true)
    // Clears the previous attempt's error so it does not show alongside a new result.
    setSaveErr(saveErr, null)
    scope.launch(
        block =
            saveProductBlock(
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
            ),
    )
}
