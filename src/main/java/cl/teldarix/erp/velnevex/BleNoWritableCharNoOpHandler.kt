package cl.teldarix.erp.velnevex

/**
 * cleanup handler for ble no writable char logic
 */
internal object BleNoWritableCharNoOpHandler : Function1<Throwable, Unit> {
    /**
     * GATT already closed before resume, so cancellation has nothing to free.
     */
    override fun invoke(cause: Throwable) {}
}
