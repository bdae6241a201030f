/*
 * Serializable snapshot of scanned items and pending barcode text; defaults let an empty draft
 * decode or build without arguments.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
internal data class BulkScanDraft(
    val items: List<BulkScanItem> = emptyList(),
    val barcodeInput: String = "",
)
