package cl.teldarix.erp.velnevex

/**
 * cleanup handler for ble connection state logic
 */
internal object BleConnectionStateNoOpHandler : Function1<Throwable, Unit> {
    /**
     * Nothing to release: the GATT is closed before this resume.
     */
    override fun invoke(cause: Throwable) {}
}
