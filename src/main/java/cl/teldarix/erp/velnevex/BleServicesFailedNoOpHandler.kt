package cl.teldarix.erp.velnevex

/**
 * cleanup handler for ble services failed logic
 */
internal object BleServicesFailedNoOpHandler : Function1<Throwable, Unit> {
    /**
     * Nothing to release; the GATT was closed before this resume.
     */
    override fun invoke(cause: Throwable) {}
}
