package cl.teldarix.erp.velnevex

/**
 * Desconecta, abre una conexión, envía los bytes y vuelve a desconectar.
 */
suspend fun connectAndPrint(address: String, bytes: ByteArray): Boolean {
    // Drops any existing link first so only the new connection is used.
    BluetoothPrinterManager.disconnect()
    val connected = BluetoothPrinterManager.openPersistentConnection(address)
    if (!connected) return false
    val ok = BluetoothPrinterManager.sendBytes(bytes)
    // Disconnects whether or not the send succeeded; the send result is returned.
    BluetoothPrinterManager.disconnect()
    return ok
}
