package cl.teldarix.erp.velnevex

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun decodeDataUriImageBitmap(dataUri: String): ImageBitmap? =
    try {
        // Everything up to the first comma is the data URI header; without a comma the text is
        // empty and the result is null.
        val base64 = dataUri.substringAfter(",", "")
        if (base64.isBlank()) {
            null
        } else {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    } catch (_: Exception) {
        null
    }
