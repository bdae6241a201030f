/*
 * Saves a product typed into a form: it optionally posts a catalog entry, creates the inventory
 * item on the server unless an earlier attempt already did, and then uploads a local photo. The
 * form fields come in as Compose MutableState objects that the function reads and also writes.
 * createdItem records the server item between attempts, while saving and saveErr report the
 * outcome to the UI. When isOfflineFailure classes an exception as offline, the pending work is
 * queued locally and onSaved still runs. Any other failure sets saveErr and does not call onSaved.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Must run in a coroutine. Every exit path sets saving to false, and onSaved is called only after
 * a successful save or after work has been queued offline.
 */
suspend fun saveNewProduct(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onSaved: (InventoryItemSummary) -> Unit,
    createdItem: MutableState<InventoryItemSummary?>,
    imageData: MutableState<String>,
    imageUrl: MutableState<String>,
    bc: MutableState<String>,
    name: MutableState<String>,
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
    saving: MutableState<Boolean>,
    saveErr: MutableState<String?>
) {
    // One op-id per save attempt, shared by the online create and the offline queue.
    val opId = newClientOpId()
    try {
        // The catalog entry is posted only on a first attempt (no created item yet), when there is
        // no local photo but there is a remote image URL and a barcode. If this call throws, the
        // whole save fails in the catch with createdItem still null.
        if (createdItem.value == null && imageData.value.isBlank() && imageUrl.value.isNotBlank() && bc.value.isNotBlank()) {
            ErpApi.saveCatalogItem(
                apiBaseUrl = apiBaseUrl,
                accessToken = accessToken,
                restaurantId = businessId,
                body = mapOf(
                    "barcode" to bc.value,
                    "name" to name.value,
                    "brand" to brand.value,
                    "category" to cat.value,
                    "imageUrl" to imageUrl.value,
                    "source" to "local"
                )
            )
        }
        // Reusing an item from an earlier attempt stops a retry after a failed image upload from
        // creating a duplicate. Prices are parsed as whole units and multiplied by 100, so "12"
        // becomes 1200 cents, while "12.5" fails toLongOrNull and becomes 0. Stock-style fields
        // accept a comma decimal, so "2,5" becomes 2.5. Pack counts below 1, or ones that do not
        // parse, become 1. WEIGHT items always allow loose fractions, and a blank linked quantity
        // becomes 1.0.
        val item = createdItem.value ?: ErpApi.createInventoryItem(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            name = name.value.trim(), barcode = bc.value.trim(), sku = sku.value.trim(),
            category = cat.value.trim(), subcategory = subcategory.value.trim(), brand = brand.value.trim(),
            description = description.value.trim(),
            priceCents = (price.value.toLongOrNull() ?: 0L) * 100L,
            costCents = (cost.value.toLongOrNull() ?: 0L) * 100L,
            wholesalePriceCents = (wholesalePrice.value.toLongOrNull() ?: 0L) * 100L,
            wholesaleMinQty = wholesaleMinQty.value.toIntOrNull() ?: 0,
            stock = stk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            minimumStock = minStk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            unit = unit.value.trim().ifBlank { "unidad" },
            inventoryKind = inventoryKind.value,
            contentUnit = contentUnit.value,
            contentPerUnit = contentPerUnit.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
            unitsPerPack = unitsPerPack.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            packsPerCase = packsPerCase.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            allowsLooseFraction = allowsLooseFraction.value || inventoryKind.value == "WEIGHT",
            weighted = isWeighted.value,
            weightUnit = weightUnit.value,
            packages = packages.value,
            linkedInventoryItemId = linkedInventoryItemId.value,
            linkedItemQuantity = linkedItemQuantity.value.replace(',', '.').toDoubleOrNull() ?: 1.0,
            clientOpId = opId
        )
        // Stored before the image upload so that, if the upload fails, the catch can tell creation
        // succeeded, and the next call skips creation.
        createdItem.value = item
        // imageData holds a local photo URI; when it is blank, only the remote imageUrl path above
        // applies.
        if (imageData.value.isNotBlank()) {
            val uploadResult = ErpApi.uploadProductImage(
                baseUrl = apiBaseUrl,
                accessToken = accessToken,
                localPhotoUri = imageData.value,
                itemId = item.id,
                barcode = bc.value.ifBlank { null },
                sku = sku.value.ifBlank { null },
                businessId = businessId,
                name = name.value.trim(),
                brand = brand.value.trim(),
                category = cat.value.trim()
            )
            // A failed upload result is turned into an exception so it takes the same catch path
            // as a thrown network error, with createdItem already set.
            if (!uploadResult.success) throw IllegalStateException(uploadResult.message ?: "No se pudo guardar la imagen.")
        }
        saving.value = false
        onSaved(item)
    } catch (error: Exception) {
        // Offline failures: keep the product locally and queue it instead of showing an error.
        if (isOfflineFailure(error)) {
            // createdItem shows which stage failed: null means creation itself (or the catalog
            // post) did not complete.
            val existing = createdItem.value
            if (existing == null) {
                // Product not created yet: queue its full creation payload.
                val localImageUrl = if (imageData.value.isNotBlank()) saveOfflineImage(imageData.value) else ""
                // The payload repeats the online create's parsing and defaults field for field, so
                // a queued item should match one created online. The image is referenced by its
                // locally saved copy, or by an empty string when there is no photo.
                enqueueInventoryCreate(
                    OfflineCreateItemPayload(
                        businessId = businessId,
                        name = name.value.trim(), barcode = bc.value.trim(), sku = sku.value.trim(),
                        category = cat.value.trim(), subcategory = subcategory.value.trim(),
                        brand = brand.value.trim(), description = description.value.trim(),
                        priceCents = (price.value.toLongOrNull() ?: 0L) * 100L,
                        costCents = (cost.value.toLongOrNull() ?: 0L) * 100L,
                        wholesalePriceCents = (wholesalePrice.value.toLongOrNull() ?: 0L) * 100L,
                        wholesaleMinQty = wholesaleMinQty.value.toIntOrNull() ?: 0,
                        stock = stk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        minimumStock = minStk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        unit = unit.value.trim().ifBlank { "unidad" },
                        inventoryKind = inventoryKind.value,
                        contentUnit = contentUnit.value,
                        contentPerUnit = contentPerUnit.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        unitsPerPack = unitsPerPack.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                        packsPerCase = packsPerCase.value.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                        allowsLooseFraction = allowsLooseFraction.value || inventoryKind.value == "WEIGHT",
                        isWeighted = isWeighted.value,
                        weightUnit = weightUnit.value,
                        linkedInventoryItemId = linkedInventoryItemId.value,
                        linkedItemQuantity = linkedItemQuantity.value.replace(',', '.').toDoubleOrNull() ?: 1.0,
                        packagesJson = encodePackagesForOffline(packages.value),
                        imageFile = localImageUrl,
                        clientOpId = opId
                    )
                )
                // Cleared before onSaved so the UI is no longer in a saving state when the
                // callback runs.
                saving.value = false
                // Hand back a placeholder item with a local id; other fields keep their defaults.
                val tempId = OutboxStore.newId()
                // The placeholder gets a fresh OutboxStore id, which is separate from opId. It
                // carries only the listed fields, so anything else in InventoryItemSummary is left
                // at its defaults.
                onSaved(
                    InventoryItemSummary(
                        id = tempId,
                        name = name.value.trim(),
                        brand = brand.value.trim(), category = cat.value.trim(),
                        sku = sku.value.trim(), barcode = bc.value.trim(),
                        stock = stk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        minimumStock = minStk.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                        costCents = (cost.value.toLongOrNull() ?: 0L) * 100L,
                        priceCents = (price.value.toLongOrNull() ?: 0L) * 100L
                    )
                )
            } else {
                // Product already exists: only its image upload couldn't run.
                val localImageUrl = saveOfflineImage(imageData.value)
                // A blank result from saveOfflineImage means nothing is queued, but the existing
                // item is still handed to onSaved, so the product counts as saved without its
                // image.
                if (localImageUrl.isNotBlank()) {
                    // Only the image upload is queued here, keyed to the server id of the item
                    // that was already created.
                    enqueueImageUpload(
                        businessId = businessId,
                        imageFile = localImageUrl,
                        itemId = existing.id,
                        barcode = bc.value.ifBlank { "" },
                        sku = sku.value.ifBlank { "" },
                        name = name.value.trim(),
                        brand = brand.value.trim(),
                        category = cat.value.trim()
                    )
                }
                saving.value = false
                onSaved(existing)
            }
        } else {
            saving.value = false
            // Because createdItem is null, the message says the product itself was not created.
            // Otherwise the item exists and only the image step failed, so the message says so and
            // includes the error text, or a generic fallback when there is none.
            saveErr.value = if (createdItem.value == null) {
                error.message ?: "No se pudo crear el producto."
            } else {
                "Producto creado, pero no se pudo cargar la imagen: ${error.message ?: "Error desconocido"}"
            }
        }
    }
}
