/*
 * Shows a product image: a data URI is decoded locally into a bitmap, and any other string is
 * loaded by Coil's AsyncImage.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import cl.teldarix.erp.core.ui.theme.AppColors

import coil3.compose.AsyncImage

/**
 * Muestra una imagen de producto desde una URL o un data-URI base64
 * (p. ej. `data:image/png;base64,...`).
 */
@Composable
fun ProductImagePreview(
    model: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // The prefix match ignores case, so a string starting with "DATA:" also takes the local decode
    // path.
    if (model.startsWith("data:", ignoreCase = true)) {
        // Keyed on model, so decoding runs again only when the string changes, not on every
        // recomposition.
        val bitmap = remember(model) { decodeDataUriImageBitmap(model) }
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = contentScale,
            )
        } else {
            // A data URI that cannot be decoded leaves a plain surfaceAlt box with the same
            // modifier.
            Box(modifier.background(AppColors.surfaceAlt))
        }
    } else {
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    }
}
