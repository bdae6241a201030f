/*
 * Runs the image picker and, when an image comes back, stores it as base64 data while clearing the
 * URL and local-path fields.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun pickProductImage(
    imageData: MutableState<String>,
    imageUrl: MutableState<String>,
    localImagePath: MutableState<String>,
    saveErr: MutableState<String>,
    imagePicking: MutableState<Boolean>,
) {
    try {
        val selectedImage = pickProductImageAsBase64()
        // A null pick leaves every state untouched.
        if (selectedImage != null) {
            imageData.value = selectedImage
            imageUrl.value = ""
            localImagePath.value = ""
        }
    } catch (error: Exception) {
        saveErr.value = error.message ?: "No se pudo seleccionar la imagen."
    } finally {
        // Runs on success or failure, so the picking flag is always reset.
        imagePicking.value = false
    }
}
