/*
 * Wraps ErpApi.verifySalespersonPin in a suspend lambda keyed by employee.id, reading the PIN from
 * pinInput only when invoked.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal fun salespersonPinVerify(
    apiBaseUrl: String,
    accessToken: String,
    employee: SalespersonSummary,
    pinInput: MutableState<String>,
): suspend () -> Boolean = {
    ErpApi.verifySalespersonPin(
        baseUrl = apiBaseUrl,
        token = accessToken,
        employeeId = employee.id,
        pin = pinInput.value,
    )
}
