/*
 * Lets the user pick a product image and uploads it for an inventory item, reporting the outcome
 * through Compose MutableState holders that the caller observes. The picked image travels as a
 * base64 string to ErpApi.uploadProductImage along with the current barcode, SKU, name and
 * category field values. A blank barcode or SKU is sent as null. If the call throws and
 * isOfflineFailure accepts the error, the image is stored on the device and queued for upload.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

suspend fun saveInventoryImage(
    apiBaseUrl: String,
    accessToken: String,
    item: InventoryItemSummary,
    businessId: String,
    bc: MutableState<String>,
    sku: MutableState<String>,
    name: MutableState<String>,
    cat: MutableState<String>,
    imageUploading: MutableState<Boolean>,
    localImgPath: MutableState<String?>,
    successMsg: MutableState<String?>,
    errorMsg: MutableState<String?>
) {
    // A null result skips the upload, so onSuccess receives null and clears the flag without
    // setting any message.
    val localB64 = pickProductImageAsBase64()
    runCatching {
        localB64?.let {
            ErpApi.uploadProductImage(
                apiBaseUrl, accessToken, it, item.id,
                barcode = bc.value.takeIf { v -> v.isNotBlank() },
                sku = sku.value.takeIf { v -> v.isNotBlank() },
                businessId = businessId,
                name = name.value.trim(),
                brand = item.brand,
                category = cat.value.trim()
            )
        }
    }.onSuccess { r ->
        imageUploading.value = false
        // A returned local image path replaces the shown one only when present; the server message
        // takes precedence over the default text.
        if (r != null && r.success) { r.localImagePath?.let { localImgPath.value = it }; successMsg.value = r.message ?: "Imagen guardada" }
        else if (r != null) errorMsg.value = r.message ?: "No se pudo guardar la imagen."
    }.onFailure { e ->
        imageUploading.value = false
        // Without connection the image is kept locally and its upload is queued
        if (isOfflineFailure(e) && localB64 != null) {
            // A blank path is treated as a failed local save.
            val localPath = saveOfflineImage(localB64)
            if (localPath.isNotBlank()) {
                // The queued entry carries empty strings where the online call sends null.
                enqueueImageUpload(businessId, localPath, item.id,
                    barcode = bc.value.ifBlank { "" },
                    sku = sku.value.ifBlank { "" },
                    name = name.value.trim(),
                    brand = item.brand ?: "",
                    category = cat.value.trim()
                )
                successMsg.value = "Imagen guardada localmente — se subirá al reconectar"
            } else errorMsg.value = "No se pudo guardar la imagen localmente."
        } else errorMsg.value = e.message ?: "Error al subir imagen"
    }
}
