package cl.teldarix.erp.velnevex

/**
 * Returns a JPEG data URI, or null when cancelled or unreadable.
 */
actual suspend fun pickProductImageAsBase64(): String? {
    return ImagePickerBridge.awaitPick()
}
