/*
 * Starts SumUp login with the trimmed affiliate key. sumupAction stays true until the callback
 * posts its result message and bumps the status tick.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun sumupLogin(
    sumupAction: MutableState<Boolean>,
    affiliateDraft: MutableState<String>,
    message: MutableState<String>,
    sumupStatusTick: MutableState<Int>,
) {
    sumupAction.value = true
    SumUpPos.startLogin(affiliateDraft.value.trim()) { _success, result ->
        message.value = result
        sumupStatusTick.value = sumupStatusTick.value + 1
        sumupAction.value = false
    }
}
