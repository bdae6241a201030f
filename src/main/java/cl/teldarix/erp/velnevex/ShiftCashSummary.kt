package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency

/**
 * expectedCashCents is stored as passed, never derived from the other fields.
 */
data class ShiftCashSummary(
    val openingCashCents: Long,
    val cashSalesCents: Long,
    val cashSalesCount: Int,
    val cashInCents: Long,
    val cashOutCents: Long,
    val cashPurchasesCents: Long = 0,
    val expectedCashCents: Long,
    val cardSalesCents: Long = 0
)

/**
 * The close's note: counted against expected cash with the difference, the card expected against
 * what the terminal settled, then the user's note.
 */
fun cuadreDetailNote(counted: Long, expected: Long, cardExpectedCents: Long, cardSettledCents: Long, note: String): String =
    "Efectivo contado ${formatCurrency(counted)} · esperado ${formatCurrency(expected)} · diferencia ${formatCurrency(counted - expected)}" +
        " | Tarjeta esperada ${formatCurrency(cardExpectedCents)} · liquidada ${formatCurrency(cardSettledCents)}" +
        note.takeIf { it.isNotBlank() }?.let { " | $it" }.orEmpty()
