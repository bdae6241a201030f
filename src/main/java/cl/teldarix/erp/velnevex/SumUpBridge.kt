/*
 * Wraps the SumUp reader SDK in one shared object that opens its login, card-reader and checkout
 * screens from a host Activity and passes their results back to Kotlin callbacks. The host must
 * call setActivity before any launch and forward onActivityResult to handleActivityResult. Each
 * start method stores its callback in a field, and handleActivityResult reads and clears that
 * field by request code. Only one callback of each kind is held, so a second call of the same kind
 * before its result arrives replaces the first. Throwables from the SDK are caught and turned into
 * false or failed results.
 */
package cl.teldarix.erp.velnevex

import android.app.Activity
import android.content.Intent
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.api.SumUpLogin
import com.sumup.merchant.reader.api.SumUpPayment
import java.math.BigDecimal

/**
 * Puente nativo con SumUp Merchant SDK: login por Affiliate Key, vinculación del
 * lector y cobro.
 *
 * Los resultados de las Activities de SumUp se entregan a [handleActivityResult].
 */
object SumUpBridge {
    /**
     * handleActivityResult matches on these request codes, so they must not clash with other
     * request codes the host Activity uses.
     */
    const val REQ_LOGIN = 9001
    const val REQ_READER = 9002
    const val REQ_CHECKOUT = 9003

    /**
     * Stays set until setActivity(null) is called; every launch reads it and reports failure
     * through the callback when it is null.
     */
    private var activity: Activity? = null
    private var loginCb: ((Boolean, String) -> Unit)? = null
    private var readerCb: ((Boolean, String) -> Unit)? = null
    private var checkoutCb: ((SumUpCheckoutResult) -> Unit)? = null
    /**
     * Saved next to checkoutCb so the result carries the id of the checkout that was started; the
     * result Intent is never read for it.
     */
    private var checkoutForeignId: String = ""

    fun setActivity(value: Activity?) {
        activity = value
    }

    /** Sesión SumUp activa en este dispositivo. */
    fun isLoggedIn(): Boolean {
        // Any throwable from the SDK counts as logged out, so callers never see an exception.
        return try {
            SumUpAPI.isLoggedIn()
        } catch (_: Throwable) {
            false
        }
    }

    /** Lector SumUp conectado. */
    fun isReaderConnected(): Boolean {
        return try {
            SumUpAPI.isCardReaderConnected()
        } catch (_: Throwable) {
            false
        }
    }

    fun logout() {
        try {
            SumUpAPI.logout()
        } catch (_: Throwable) {
            // Se ignora cualquier error del SDK.
        }
    }

    fun startLogin(affiliateKey: String, onResult: (Boolean, String) -> Unit) {
        val act = activity
        if (act == null) {
            onResult(false, "Sin actividad para abrir el login de SumUp.")
            return
        }
        if (affiliateKey.isBlank()) {
            onResult(
                false,
                "Falta la Affiliate Key: agrégala en Configuración → Terminales → SumUp.",
            )
            return
        }
        // Stored before launching so handleActivityResult can find it, and cleared again if the
        // launch throws, so a stale callback is never called later.
        loginCb = onResult
        try {
            SumUpAPI.openLoginActivity(
                act,
                SumUpLogin.builder(affiliateKey).build(),
                REQ_LOGIN,
            )
        } catch (e: Throwable) {
            loginCb = null
            onResult(false, "No se pudo abrir el login de SumUp: ${e.message}")
        }
    }

    fun openReaderPage(onResult: (Boolean, String) -> Unit) {
        val act = activity
        if (act == null) {
            onResult(false, "Sin actividad para vincular el lector.")
            return
        }
        if (!isLoggedIn()) {
            onResult(false, "Inicia sesión SumUp antes de vincular el lector.")
            return
        }
        readerCb = onResult
        try {
            SumUpAPI.openCardReaderPage(act, REQ_READER)
        } catch (e: Throwable) {
            readerCb = null
            onResult(false, "No se pudo abrir la página del lector: ${e.message}")
        }
    }

    fun checkout(
        amountCents: Long,
        title: String,
        foreignTransactionId: String,
        onResult: (SumUpCheckoutResult) -> Unit,
    ) {
        val act = activity
        if (act == null) {
            onResult(
                SumUpCheckoutResult(
                    success = false,
                    resultCode = -1,
                    txCode = "",
                    message = "Sin actividad para el cobro.",
                    foreignTransactionId = foreignTransactionId,
                ),
            )
            return
        }
        if (!isLoggedIn()) {
            onResult(
                SumUpCheckoutResult(
                    success = false,
                    resultCode = 8,
                    txCode = "",
                    message = "No hay sesión SumUp en este dispositivo.",
                    foreignTransactionId = foreignTransactionId,
                ),
            )
            return
        }
        checkoutCb = onResult
        checkoutForeignId = foreignTransactionId
        try {
            // El monto llega en centavos y se pasa a pesos enteros (división entera).
            val total = BigDecimal.valueOf(amountCents / 100)
            val payment = SumUpPayment.builder(total, SumUpPayment.Currency.CLP)
                .title(title.ifBlank { "Venta Teldarix" })
                .foreignTransactionId(foreignTransactionId)
                .build()
            SumUpAPI.checkout(act, payment, REQ_CHECKOUT)
        } catch (e: Throwable) {
            // The callback is read and cleared before it is invoked, as in the result path, so it
            // runs at most once.
            val cb = checkoutCb
            checkoutCb = null
            cb?.invoke(
                SumUpCheckoutResult(
                    success = false,
                    resultCode = -1,
                    txCode = "",
                    message = "No se pudo iniciar el cobro: ${e.message}",
                    foreignTransactionId = foreignTransactionId,
                ),
            )
        }
    }

    /**
     * Entrega el resultado de una Activity de SumUp al callback correspondiente.
     * Retorna true si el requestCode era de SumUp y fue consumido acá.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        when (requestCode) {
            REQ_LOGIN -> {
                val cb = loginCb
                loginCb = null
                val code = readResultCode(data)
                val message = readMessage(data)
                // Login succeeds when the Activity result is RESULT_OK or the SDK code extra is 1.
                // With a null Intent the code is -1, so only RESULT_OK decides.
                val ok = resultCode == Activity.RESULT_OK || code == 1
                cb?.invoke(
                    ok,
                    if (ok) "Sesión SumUp iniciada."
                    else if (message.isNotBlank()) message else "Login de SumUp cancelado.",
                )
                true
            }
            REQ_READER -> {
                val cb = readerCb
                readerCb = null
                cb?.invoke(
                    resultCode == Activity.RESULT_OK,
                    if (resultCode == Activity.RESULT_OK) {
                        // On RESULT_OK the text depends on whether a reader is connected right
                        // now, so closing the page without pairing still reports success.
                        if (isReaderConnected()) "Lector SumUp conectado." else "Página del lector cerrada."
                    } else {
                        "Vinculación de lector cancelada."
                    },
                )
                true
            }
            REQ_CHECKOUT -> {
                val cb = checkoutCb
                // The foreign id is not cleared, so it keeps the last started checkout's id until
                // the next checkout overwrites it.
                val foreignId = checkoutForeignId
                checkoutCb = null
                val sumupCode = readResultCode(data)
                val message = readMessage(data)
                val txCode = data?.getStringExtra("smp-tx-code").orEmpty()
                cb?.invoke(
                    SumUpCheckoutResult(
                        success = sumupCode == 1,
                        resultCode = sumupCode,
                        txCode = txCode,
                        message = message,
                        foreignTransactionId = foreignId,
                    ),
                )
                true
            }
            else -> false
        }

    /**
     * A missing Intent and a missing extra both give -1, which never counts as success.
     */
    private fun readResultCode(data: Intent?): Int =
        if (data == null) -1 else data.getIntExtra("smp-result-code", -1)

    /**
     * A null Intent or a missing extra gives an empty string, and the login branch then falls back
     * to its own cancel text.
     */
    private fun readMessage(data: Intent?): String = data?.getStringExtra("smp-message").orEmpty()
}
