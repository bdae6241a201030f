// Stand-in for the SumUp Merchant SDK's checkout request (the SDK is not served by a registry).
package com.sumup.merchant.reader.api

import java.math.BigDecimal

class SumUpPayment private constructor(
    val total: BigDecimal,
    val currency: Currency,
    val title: String,
    val foreignTransactionId: String,
) {
    enum class Currency { CLP }

    class Builder(private val total: BigDecimal, private val currency: Currency) {
        private var title = ""
        private var foreignTransactionId = ""
        fun title(value: String) = apply { title = value }
        fun foreignTransactionId(value: String) = apply { foreignTransactionId = value }
        fun build() = SumUpPayment(total, currency, title, foreignTransactionId)
    }

    companion object {
        fun builder(total: BigDecimal, currency: Currency) = Builder(total, currency)
    }
}
