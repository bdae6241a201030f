package cl.teldarix.erp.velnevex

/**
 * cleanup handler for ble services ready logic
 */
internal object BleServicesReadyNoOpHandler : Function1<Throwable, Unit> {
    /**
     * Ignores cancellation; the GATT stays stored in BluetoothPrinterManager.
     */
    override fun invoke(cause: Throwable) {}
}
