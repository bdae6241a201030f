/*
 * Builds a coroutine block that checks the typed business access PIN through
 * verifyPinWithOfflineFallback, with businessAccessPinVerify as the remote check and LocalPinStore
 * as the offline one, then calls onVerified or flags an error.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun businessAccessPinSubmit(
    onVerified: () -> Unit,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    pinInput: MutableState<String>,
    pinError: MutableState<Boolean>,
    verifying: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val remoteVerify = businessAccessPinVerify(
        apiBaseUrl = apiBaseUrl,
        accessToken = accessToken,
        businessId = businessId,
        pinInput = pinInput,
    )
    // Remote check first; on success the PIN hash is cached for later offline checks.
    val okPin = verifyPinWithOfflineFallback(
        verifyRemote = remoteVerify,
        onRemoteSuccess = {
            LocalPinStore.remember("business", businessId, null, pinInput.value)
        },
        verifyOffline = {
            LocalPinStore.verify("business", businessId, pinInput.value)
        },
    )
    if (okPin) {
        onVerified()
    } else {
        // A rejected PIN raises pinError and empties the field for a retry; verifying goes back to
        // false whichever branch ran.
        pinError.value = true
        pinInput.value = ""
    }
    verifying.value = false
}
