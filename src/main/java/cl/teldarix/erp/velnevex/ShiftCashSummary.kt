package cl.teldarix.erp.velnevex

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
