package cl.teldarix.erp.velnevex

/**
 * Manejador vacío de cancelación usado por connectBleAuto.
 */
internal object BleAutoNoOpHandler : Function1<Throwable, Unit> {
    /**
     * Cancellation needs no cleanup here, so the cause is ignored.
     */
    override fun invoke(cause: Throwable) {}
}
