package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Scope compartido sobre `Dispatchers.Default` con un `SupervisorJob`, para que el fallo de
 * una tarea no cancele las demás.
 */
object ErpIo {
    /**
     * No exception handler is installed, so failures in launched tasks reach the thread's default
     * handler.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
