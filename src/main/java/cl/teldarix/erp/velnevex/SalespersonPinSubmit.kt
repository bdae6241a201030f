/*
 * Builds a coroutine block that checks the salesperson's typed PIN through
 * verifyPinWithOfflineFallback, with salespersonPinVerify as the remote check and
 * verifyEmployeePinOffline as the offline one, then calls onAuthenticated or flags an error.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun salespersonPinSubmit(
    onAuthenticated: () -> Unit,
    apiBaseUrl: String,
    accessToken: String,
    employee: SalespersonSummary,
    pinInput: MutableState<String>,
    pinError: MutableState<Boolean>,
    verifying: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val remoteVerify = salespersonPinVerify(
        apiBaseUrl = apiBaseUrl,
        accessToken = accessToken,
        employee = employee,
        pinInput = pinInput,
    )
    // Remote check first; on success the PIN hash is cached for later offline checks.
    val okPin = verifyPinWithOfflineFallback(
        verifyRemote = remoteVerify,
        onRemoteSuccess = {
            LocalPinStore.remember("salesperson", employee.id, null, pinInput.value)
        },
        verifyOffline = {
            verifyEmployeePinOffline(employee, pinInput.value)
        },
    )
    if (okPin) {
        onAuthenticated()
    } else {
        // A failed check raises pinError and empties the field for a retry; verifying goes back to
        // false whichever branch ran.
        pinError.value = true
        pinInput.value = ""
    }
    verifying.value = false
}
