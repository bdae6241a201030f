package cl.teldarix.erp.velnevex

// ── Auto-conexión de balanza ─────────────────────────────────────────────────
// La balanza usa su propia dirección Bluetooth emparejada; si existe y no hay
// conexión activa, se intenta abrirla ignorando cualquier error.
suspend fun autoConnectScale() {
    // Returns quietly when no scale address has been paired.
    val scaleAddr = BluetoothPrinterManager.pairedScaleAddress ?: return
    // Skips reopening while a connection is already active.
    if (BluetoothPrinterManager.isScaleConnected()) return
    runCatching { BluetoothPrinterManager.openScaleConnection(scaleAddr) }
}
