package cl.teldarix.erp.velnevex

/**
 * Abre la conexion persistente hacia la impresora y, si se logra abrir,
 * la anota en [PrintJobs].
 */
suspend fun connectPrinter(device: BtDevice) {
    val opened = BluetoothPrinterManager.openPersistentConnection(device.address)
    // Only a connection that actually opened is recorded.
    if (opened) PrintJobs.noteConnection(device.address)
}
