/*
 * Opens the SumUp reader page. sumupAction stays true until the callback posts its result message
 * and bumps the status tick.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun openSumupReaderPage(
    sumupAction: MutableState<Boolean>,
    message: MutableState<String>,
    sumupStatusTick: MutableState<Int>,
) {
    sumupAction.value = true
    SumUpPos.openReaderPage { _success, result ->
        message.value = result
        sumupStatusTick.value = sumupStatusTick.value + 1
        sumupAction.value = false
    }
}
