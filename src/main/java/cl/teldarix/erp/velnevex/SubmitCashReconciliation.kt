/*
 * Posts the cash-count difference as one finance entry under "AJUSTE_CAJA", with the sign carried
 * by the entry type rather than the amount. The note comes from cuadreDetailNote using the
 * counted, expected and card figures. Success calls onSuccess, and failure stores a message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.math.abs

/** Records the cash difference as an "AJUSTE_CAJA" finance entry. */
internal suspend fun submitCashReconciliation(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    difference: Long,
    counted: Long,
    cashSummary: ShiftCashSummary,
    cardExpectedCents: Long,
    cardSettledCents: Long,
    note: MutableState<String>,
    onSuccess: () -> Unit,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        val accessToken = bootstrap.login.accessToken
        val bizId = businessId ?: ""
        val amount = abs(difference)
        // A shortfall of -1500 is sent as an EXPENSE of 1500, while zero or a surplus is sent as a
        // SALE.
        val type = if (difference < 0L) "EXPENSE" else "SALE"
        val detailNote = cuadreDetailNote(
            counted = counted,
            expected = cashSummary.expectedCashCents,
            cardExpectedCents = cardExpectedCents,
            cardSettledCents = cardSettledCents,
            note = note.value,
        )
        ErpApi.createFinanceEntry(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = bizId,
            category = "AJUSTE_CAJA",
            amount = amount,
            type = type,
            description = "Ajuste de caja",
            note = detailNote,
        )
    }.onSuccess {
        onSuccess()
    }.onFailure { exception ->
        errorMessage.value = exception.message ?: "No se pudo registrar el cuadre."
    }
    // Loading is cleared on both paths, since any exception thrown above, including one from
    // building the note, ends up in onFailure.
    loading.value = false
}
