// Stand-in for the SumUp Merchant SDK (not served by a registry). The card reader is a device, so
// this stand-in is plain: its screens are one Activity without UI that answers each request from what
// the request carries, through the same result extras the bridge reads (smp-result-code, smp-tx-code,
// smp-message). A session opens with a non-blank affiliate key; a checkout is approved while a session
// and a reader are linked.
package com.sumup.merchant.reader.api

import android.app.Activity
import android.content.Intent
import android.os.Bundle

object SumUpAPI {
    private var affiliateKey: String? = null
    private var readerLinked = false
    private var txCounter = 0

    fun isLoggedIn(): Boolean = affiliateKey != null

    fun isCardReaderConnected(): Boolean = isLoggedIn() && readerLinked

    fun logout() {
        affiliateKey = null
        readerLinked = false
    }

    fun openLoginActivity(activity: Activity, login: SumUpLogin, requestCode: Int) =
        open(activity, requestCode, Intent().putExtra(EXTRA_KIND, KIND_LOGIN).putExtra(EXTRA_KEY, login.affiliateKey))

    fun openCardReaderPage(activity: Activity, requestCode: Int) =
        open(activity, requestCode, Intent().putExtra(EXTRA_KIND, KIND_READER))

    fun checkout(activity: Activity, payment: SumUpPayment, requestCode: Int) =
        open(
            activity, requestCode,
            Intent().putExtra(EXTRA_KIND, KIND_CHECKOUT)
                .putExtra(EXTRA_AMOUNT, payment.total.toPlainString())
                .putExtra(EXTRA_FOREIGN_ID, payment.foreignTransactionId),
        )

    private fun open(activity: Activity, requestCode: Int, intent: Intent) =
        activity.startActivityForResult(intent.setClass(activity, SumUpActivity::class.java), requestCode)

    /** Answers the request it was started with and closes. */
    internal fun answer(request: Intent): Pair<Int, Intent> {
        val out = Intent()
        val ok = when (request.getStringExtra(EXTRA_KIND)) {
            KIND_LOGIN -> request.getStringExtra(EXTRA_KEY).orEmpty().isNotBlank().also { ok ->
                if (ok) affiliateKey = request.getStringExtra(EXTRA_KEY) else out.putExtra("smp-message", "Affiliate Key inválida.")
            }
            KIND_READER -> isLoggedIn().also { readerLinked = it }
            else -> {
                val amount = request.getStringExtra(EXTRA_AMOUNT)?.toBigDecimalOrNull()
                val ok = isCardReaderConnected() && amount != null && amount.signum() > 0
                if (ok) out.putExtra("smp-tx-code", "TX${++txCounter}-${request.getStringExtra(EXTRA_FOREIGN_ID).orEmpty()}")
                out.putExtra("smp-message", if (ok) "Transacción aprobada." else "Lector no conectado o monto inválido.")
                ok
            }
        }
        out.putExtra("smp-result-code", if (ok) 1 else 2)
        return (if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED) to out
    }

    private const val EXTRA_KIND = "kind"
    private const val EXTRA_KEY = "affiliate-key"
    private const val EXTRA_AMOUNT = "total"
    private const val EXTRA_FOREIGN_ID = "foreign-tx-id"
    private const val KIND_LOGIN = "login"
    private const val KIND_READER = "reader"
    private const val KIND_CHECKOUT = "checkout"
}

/** The stand-in's screen: it answers at once and finishes. */
class SumUpActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (code, data) = SumUpAPI.answer(intent)
        setResult(code, data)
        finish()
    }
}
