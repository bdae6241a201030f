package cl.teldarix.erp.velnevex

import java.util.Locale

/**
 * Vendor IDs are four lowercase hex digits with no prefix. Inputs are lowercased and trimmed
 * before lookup.
 */
private val PRINTER_VIDS = setOf("04b8", "04b9", "0519", "0dd4", "0471", "0409", "0483", "1fc9", "1cb4")
private val SCANNER_VIDS = setOf("0536", "05e0", "067e", "080c", "08fb", "0a5f", "10ac", "1eab")
private val SCALE_VIDS = setOf("0b67")
private val PRINTER_KEYWORDS = listOf(
    "printer", "impresora", "epson", "tm-", "thermal", "tsp", "bixolon", "gprinter",
    "xprinter", "goojprt", "munbyn", "pos printer", "boleta"
)
private val SCANNER_KEYWORDS = listOf(
    "scanner", "barcode", "bar code", "codigo de barras", "código de barras", "symbol",
    "zebra", "honeywell", "datalogic", "intermec", "netum", "newland", "opticon",
    "cipherlab", "gryphon", "voyager", "granit", "ms6600", "ms9400", "mp7000",
    "c740", "nt-9", "ns-9"
)
private val SCALE_KEYWORDS = listOf(
    "scale", "balanza", "bascula", "báscula", "weight", "fairbanks", "hx711"
)

fun isUsbPrinterAddress(address: String) = address.startsWith("usb:")

fun isPrintServiceAddress(address: String) = address.startsWith("print:")

fun isHidTargetAddress(address: String) = address.startsWith("hid:")

/** True only for colon-separated MAC addresses (XX:XX:XX:XX:XX:XX). */
fun isBluetoothMacAddress(address: String): Boolean {
    // Hyphen-separated or bare 12-digit forms do not match.
    return address.matches(Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$"))
}

/** USB printers, Windows print queues and USB/HID targets are not Bluetooth. */
fun isWiredTargetAddress(address: String): Boolean {
    return isUsbPrinterAddress(address) ||
        isPrintServiceAddress(address) ||
        isHidTargetAddress(address)
}

/**
 * The prefix checks run before the MAC check. Anything unmatched falls through to "Bluetooth /
 * Serie".
 */
fun printerConnectionLabel(address: String): String = when {
    isUsbPrinterAddress(address) -> "USB"
    isPrintServiceAddress(address) -> "Impresión Windows"
    isHidTargetAddress(address) -> "USB / HID"
    isBluetoothMacAddress(address) -> "Bluetooth"
    else -> "Bluetooth / Serie"
}

private fun nameMatches(name: String?, keywords: List<String>): Boolean {
    // Lowercasing with Locale.ROOT keeps matching the same on every device locale. Null or
    // whitespace-only names never match.
    val n = name?.lowercase(Locale.ROOT)?.trim().orEmpty()
    if (n.isEmpty()) return false
    // This is a substring match, so short keywords like "tm-" or "nt-9" match anywhere in the
    // name.
    return keywords.any { n.contains(it) }
}

fun looksLikePrinterTarget(name: String?, vidHex: String?): Boolean {
    val vid = vidHex?.lowercase(Locale.ROOT)?.trim().orEmpty()
    return nameMatches(name, PRINTER_KEYWORDS) || (vid.isNotEmpty() && vid in PRINTER_VIDS)
}

fun looksLikeScannerTarget(name: String?, vidHex: String?): Boolean {
    // A printer match takes precedence, so a name like "boleta scanner" is never reported as a
    // scanner or a scale.
    if (looksLikePrinterTarget(name, vidHex)) return false
    val vid = vidHex?.lowercase(Locale.ROOT)?.trim().orEmpty()
    return nameMatches(name, SCANNER_KEYWORDS) || (vid.isNotEmpty() && vid in SCANNER_VIDS)
}

fun looksLikeScaleTarget(name: String?, vidHex: String?): Boolean {
    if (looksLikePrinterTarget(name, vidHex)) return false
    val vid = vidHex?.lowercase(Locale.ROOT)?.trim().orEmpty()
    return nameMatches(name, SCALE_KEYWORDS) || (vid.isNotEmpty() && vid in SCALE_VIDS)
}
