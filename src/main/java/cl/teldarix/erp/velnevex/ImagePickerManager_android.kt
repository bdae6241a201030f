package cl.teldarix.erp.velnevex

/**
 * Returns a JPEG data URI, or null when cancelled or unreadable.
 */
suspend fun pickProductImageAsBase64(): String? {
    return ImagePickerBridge.awaitPick()
}
