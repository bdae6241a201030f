/*
 * Holds per-method payment amounts in cents, and the total is recomputed from the five fields on
 * every read.
 */
package cl.teldarix.erp.velnevex

/** Payment totals split by payment method. */
data class PaymentSummary(
    val cashCents: Long = 0L,
    val debitCents: Long = 0L,
    val creditCents: Long = 0L,
    val transferCents: Long = 0L,
    val otherCents: Long = 0L,
) {
    val totalCents: Long
        get() = cashCents + debitCents + creditCents + transferCents + otherCents
}
