/*
 * Three stage switches, each with a minute threshold. By default all are off, with 10, 15 and 10
 * minutes.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class KdsAutoTiming(
    val autoPendingToPreparing: Boolean = false,
    val pendingMinutes: Int = 10,
    val autoPreparingToReady: Boolean = false,
    val preparingMinutes: Int = 15,
    val autoReadyToFulfilled: Boolean = false,
    val readyMinutes: Int = 10,
)
