/*
 * Wraps ErpApi.verifyBusinessAccessPin in a suspend lambda that reads the PIN from pinInput when
 * invoked, not when built.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal fun businessAccessPinVerify(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    pinInput: MutableState<String>,
): suspend () -> Boolean = {
    ErpApi.verifyBusinessAccessPin(
        baseUrl = apiBaseUrl,
        token = accessToken,
        businessId = businessId,
        pin = pinInput.value,
    )
}
