// Stand-in for the SumUp Merchant SDK's login request (the SDK is not served by a registry).
package com.sumup.merchant.reader.api

class SumUpLogin private constructor(val affiliateKey: String) {
    class Builder(private val affiliateKey: String) {
        fun build() = SumUpLogin(affiliateKey)
    }

    companion object {
        fun builder(affiliateKey: String) = Builder(affiliateKey)
    }
}
